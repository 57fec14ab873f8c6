/*
 * Holds one cycle: its start, its end and the end of its period, each with a predicted flag, plus
 * an optional fertile window and ovulation day. CycleTracker creates a record with a start, sets
 * the end and the period end, then may call computeFertileWindow. That call needs both ends
 * already set, because the length getters read them. All lengths and day numbers count both ends,
 * with start as day 1.
 */
package euso.astrosecrets.android.calendar;

import java.io.Serializable;

import hirondelle.date4j.DateTime;

public class PeriodRecord implements Serializable {
    private DateTime start;
    private boolean predictedStart = false;
    private DateTime end;
    private boolean predictedEnd = false;
    private DateTime periodEnd;
    private boolean predictedPeriodEnd = false;
    private DateTime fertileStart;
    private DateTime fertileEnd;
    private DateTime ovulation;
    private boolean predictedOvulation = false;

    public PeriodRecord(DateTime start, boolean predicted) {
        this.start = start;
        this.predictedStart = predicted;
    }

    public DateTime getStart() {
        return start;
    }

    public boolean isPredictedStart() {
        return predictedStart;
    }

    public DateTime getEnd() {
        return end;
    }

    public boolean isPredictedEnd() {
        return predictedEnd;
    }

    public void setEnd(DateTime end, boolean predicted) {
        this.end = end;
        this.predictedEnd = predicted;
    }

    /**
     * Inclusive length: Mar 1 to Mar 28 is 27 days apart, so the length is 28.
     */
    public int getCycleLength() {
        return start.numDaysFrom(end) + 1;
    }

    /**
     * One-based day of the cycle, with start as day 1, or -1 outside start to end.
     */
    public int daysFromStart(DateTime date) {
        if (date.gteq(start) && date.lteq(end)) {
            return start.numDaysFrom(date) + 1;
        } else {
            return -1;
        }
    }

    public DateTime getStartDate() {
        return start;
    }

    public String getStartText() {
        return start.format("YYYY-MM-DD");
    }

    public DateTime getPeriodEnd() {
        return periodEnd;
    }

    public String getPeriodEndText() {
        return periodEnd.format("YYYY-MM-DD");
    }

    public boolean isPredictedPeriodEnd() {
        return predictedPeriodEnd;
    }

    public void setPeriodEnd(DateTime end, boolean predicted) {
        this.periodEnd = end;
        this.predictedPeriodEnd = predicted;
    }

    public int getPeriodLength() {
        return start.numDaysFrom(periodEnd) + 1;
    }

    public boolean isInPeriod(DateTime day) {
        return day.gteq(start) && day.lteq(periodEnd);
    }

    public boolean isFertileStart(DateTime day) {
        return fertileStart != null && fertileStart.isSameDayAs(day);
    }

    public boolean isInFertileWindow(DateTime day) {
        return fertileStart != null && fertileEnd != null && day.gteq(fertileStart) && day.lteq(fertileEnd);
    }

    public boolean isOvulationPredicted() {
        return predictedOvulation;
    }

    public boolean isOvulationDate(DateTime day) {
        return ovulation != null && day.isSameDayAs(ovulation);
    }

    /**
     * splitRange gives one-based cycle days, which are turned here into offsets from start.
     * Nothing is set unless ovulation falls after the period end; then a fertile start inside the
     * period moves to the day after it. Start Mar 1, period end Mar 5, days 8 and 17 give a window
     * of Mar 8 to Mar 17 and ovulation on Mar 13.
     */
    public void computeFertileWindow(int ovulationEarliestDay, int ovulationLatestDay) {
        int[] days = splitRange(getCycleLength(), getPeriodLength(),
                ovulationEarliestDay, ovulationLatestDay);
        int fertileStartDay = days[0] - 1;
        int ovulationDay = days[1] - 1;
        int fertileEndDay = days[2] - 1;
        if (ovulationDay > 0) {
            DateTime ovDate = start.plusDays(ovulationDay);
            if (ovDate.gt(periodEnd)) {
                ovulation = ovDate;
                predictedOvulation = true;
                fertileStart = start.plusDays(fertileStartDay);
                fertileEnd = start.plusDays(fertileEndDay);
                if (fertileStart.lteq(periodEnd)) {
                    fertileStart = periodEnd.plusDays(1);
                }
            }
        }
    }

    /**
     * Returns a new range on each call, or null when computeFertileWindow set nothing.
     */
    public DateRange getFertileWindow() {
        if (fertileStart != null && fertileEnd != null) {
            return new DateRange(fertileStart, fertileEnd);
        } else {
            return null;
        }
    }

    /**
     * Returns the same value as isPredictedStart.
     */
    public boolean isPredicted() {
        return predictedStart;
    }

    // returns the fertile window start, its midpoint and its end, as day numbers of the cycle
    public static int[] splitRange(int cycleLength, int periodLength, int ovulationEarliestDay,
                                   int ovulationLatestDay) {
        // With periodLength 5, ovulationEarliestDay 8 and ovulationLatestDay 17, the start is
        // max(8, 5) = 8, the end is 17, and the middle is (17 - 8 + 1) / 2 + 8 = 13.
        int fertileStart = Math.max(ovulationEarliestDay, periodLength);
        // The end never precedes the start. Latest day 4 with start 8 gives 8, 8, 8, since (8 - 8
        // + 1) / 2 is 0 in integer division.
        int fertileEnd = Math.max(ovulationLatestDay, fertileStart);
        return new int[]{fertileStart, (fertileEnd - fertileStart + 1) / 2 + fertileStart, fertileEnd};
    }

    /**
     * Needs end and periodEnd set, since format is called on both; a missing ovulation prints
     * (null).
     */
    @Override
    public String toString() {
        return "START: " + start.format("YYYY-MM-DD")
                + ", pred: " + predictedStart
                + ", END: " + end.format("YYYY-MM-DD")
                + ", pred: " + predictedEnd + ", len: " + getCycleLength()
                + ", PERIOD: " + periodEnd.format("YYYY-MM-DD")
                + ", pred: " + predictedPeriodEnd + ", len: " + getPeriodLength()
                + ", OVULATION: " + (ovulation != null ? ovulation.format("YYYY-MM-DD") : "(null)")
                + ", pred: " + predictedOvulation;
    }
}
