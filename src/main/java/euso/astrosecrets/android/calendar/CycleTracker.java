/*
 * Turns recorded cycle starts, period ends and pregnancy dates into an ordered list of
 * PeriodRecord cycles, then appends predicted cycles up to maxDate. recalculate fills that list
 * and the pregnancy date set, so findPeriod, getPredictions, the averages and the two message
 * builders only see data after it has run. The message builders check a proposed start or end edit
 * against those cycles, then return CalendarEvent entries or throw ValidationException. Logged
 * dates are a separate set, kept through logDate and isLogged.
 */
package euso.astrosecrets.android.calendar;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import hirondelle.date4j.DateTime;
import net.astrosecret.woman.R;

public class CycleTracker implements Serializable {

    private static final String logTag = CycleTracker.class.getName();
    /**
     * minDate and maxDate bound the predicted cycles built in recalculate and the fertile windows
     * returned by getPredictions.
     */
    private DateTime minDate;
    private DateTime maxDate;
    /**
     * Default lengths in days. cycleLength sets the end of the last recorded cycle and of each
     * predicted one; periodLength sets each predicted period end.
     */
    private int cycleLength;
    private int periodLength;
    /**
     * Cycle day numbers passed to PeriodRecord.computeFertileWindow for every cycle that gets a
     * fertile window.
     */
    private int ovulationEarliestDay;
    private int ovulationLatestDay;
    /**
     * Filled only through logDate, and recalculate never clears it, unlike pregnancyDates.
     */
    private Set<String> loggedDates = new HashSet<String>();
    /**
     * Rebuilt from the pregnancies on every recalculate. Entries come from format("YYYY-MM-DD"),
     * so isPregnancyDate only matches strings in that same form.
     */
    private Set<String> pregnancyDates = new HashSet<String>();
    /**
     * Cycles in the order recalculate adds them, recorded starts first and predicted ones after;
     * the list is cleared and rebuilt on each call.
     */
    private List<PeriodRecord> periods = new ArrayList<PeriodRecord>();

    public CycleTracker(DateTime minDate, DateTime maxDate, int cycleLength, int periodLength,
                        int ovulationEarliestDay, int ovulationLatestDay) {
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.cycleLength = cycleLength;
        this.periodLength = periodLength;
        this.ovulationEarliestDay = ovulationEarliestDay;
        this.ovulationLatestDay = ovulationLatestDay;
    }

    public DateTime getMinDate() {
        return minDate;
    }

    public DateTime getMaxDate() {
        return maxDate;
    }

    public boolean isLogged(String date) {
        return loggedDates.contains(date);
    }

    public void logDate(String date) {
        loggedDates.add(date);
    }

    public boolean isPregnancyDate(String date) {
        return pregnancyDates.contains(date);
    }

    public int getPeriodCount() {
        return periods.size();
    }

    /**
     * Linear scan that returns the first cycle whose start-to-end range, both ends inclusive,
     * holds date. It returns null before the first cycle, after the last one, or in a gap left by
     * skipped predictions.
     */
    public PeriodRecord findPeriod(DateTime date) {

        for (PeriodRecord period : periods) {
            if (date.gteq(period.getStart()) && date.lteq(period.getEnd())) {
                return period;
            }
        }

        return null;
    }

    /**
     * Expects starts in ascending order, since each recorded cycle ends the day before the next
     * start. With an empty starts list no cycles are built, but the pregnancy set is still
     * rebuilt.
     */
    public void recalculate(List<DateTime> starts, List<DateTime> ends, List<DateTime> pregnancies) {

        periods.clear();

        for (int periodNum = 0; periodNum < starts.size(); periodNum++) {
            DateTime start = starts.get(periodNum);
            PeriodRecord periodRecord = new PeriodRecord(start, false);
            DateTime end;
            boolean predicted;
            // Every start but the last ends the day before the next start: starts Mar 1 and Mar 29
            // give a first cycle of Mar 1 to Mar 28, not predicted.
            if (periodNum < starts.size() - 1) {
                end = starts.get(periodNum + 1).minusDays(1);
                predicted = false;
            } else {
                // The last recorded cycle has no next start, so its end comes from cycleLength:
                // start Mar 29 and cycleLength 28 give Apr 25.
                end = start.plusDays(cycleLength - 1);
                predicted = true;
            }
            // A pregnancy inside this cycle marks its end as predicted and suppresses the
            // fertile window below.
            DateTime pregnancy = findMatch(pregnancies, start, end);
            if (pregnancy != null) {
                predicted = true;
            }
            periodRecord.setEnd(end, predicted);

            DateTime periodEnd = null;
            // The first qualifying entry in list order wins. An end on the start day itself is
            // ignored because gt is strict.
            for (DateTime endMatchCandidate : ends) {
                if (endMatchCandidate.gt(start) && endMatchCandidate.lteq(end)) {
                    periodEnd = endMatchCandidate;
                    break;
                }
            }

            if (periodEnd != null) {
                periodRecord.setPeriodEnd(periodEnd, false);
            } else {
                // Without a recorded end, the period end is start plus periodLength minus one, so
                // Mar 1 and 5 give Mar 5. It is cut back to the cycle end when the cycle is
                // shorter.
                periodEnd = start.plusDays(periodLength - 1);
                if (periodEnd.gt(end)) {
                    periodEnd = end;
                }
                periodRecord.setPeriodEnd(periodEnd, true);
            }

            // Cycles holding a pregnancy get no fertile window, so getFertileWindow returns null
            // for them.
            if (pregnancy == null) {
                periodRecord.computeFertileWindow(ovulationEarliestDay, ovulationLatestDay);
            }

            periods.add(periodRecord);
        }

        // predict further cycles after the last known one up to the max date
        if (periods.size() > 0) {
            PeriodRecord lastPeriod = periods.get(periods.size() - 1);
            DateTime lastStart = lastPeriod.getStart();
            DateTime lastEnd = lastPeriod.getEnd();

            // Predicted cycles are added only when the last cycle ends before maxDate.
            if (lastEnd.lt(maxDate)) {
                DateTime start = lastEnd.plusDays(1);

                // Cycles that would end wholly before minDate are jumped over in whole cycleLength
                // steps and never stored. Example: last end Jan 31, minDate Apr 1 and cycleLength
                // 28 give distance 60 and two skipped cycles. The first predicted start then moves
                // from Feb 1 to Mar 29, the cycle that holds Apr 1.
                DateTime minStart = start.gt(minDate) ? start : minDate;
                int distance = lastEnd.numDaysFrom(minStart);
                if (distance > 0) {
                    int skippedCycles = distance / cycleLength;
                    if (skippedCycles > 0) {
                        start = start.plusDays(skippedCycles * cycleLength);
                    }
                }

                // Each predicted cycle starts the day after the previous one ends. Only the start
                // is checked against maxDate, so the last cycle added may run past it.
                while (start.lteq(maxDate)) {
                    DateTime end = start.plusDays(cycleLength - 1);
                    // Prediction stops once any pregnancy lies between the last recorded start
                    // and this cycle's end.
                    if (findMatch(pregnancies, lastStart, end) != null) {
                        break;
                    }
                    PeriodRecord periodRecord = new PeriodRecord(start, true);
                    periodRecord.setEnd(end, true);
                    // Unlike a recorded cycle's, this predicted period end is not cut back to the
                    // cycle end.
                    periodRecord.setPeriodEnd(start.plusDays(periodLength - 1), true);
                    periodRecord.computeFertileWindow(ovulationEarliestDay, ovulationLatestDay);
                    periods.add(periodRecord);
                    start = end.plusDays(1);
                }
            }
        }

        // Rebuilt last, from every pregnancy date in YYYY-MM-DD form, whether or not the date fell
        // inside a cycle.
        pregnancyDates.clear();
        for (DateTime date : pregnancies) {
            pregnancyDates.add(date.format("YYYY-MM-DD"));
        }
    }

    /**
     * Returns the first date in list order that lies between start and end, both inclusive, or
     * null.
     */
    private DateTime findMatch(List<DateTime> dates, DateTime start, DateTime end) {
        for (DateTime date : dates) {
            if (date.gteq(start) && date.lteq(end)) {
                return date;
            }
        }

        return null;
    }

    /**
     * Begins at the cycle holding minDate, or at the first cycle if none holds it, then steps to
     * the cycle that begins the day after each end. The walk stops at the first day with no cycle,
     * so a gap from skipped predictions ends it.
     */
    public List<DateRange> getPredictions() {
        List<DateRange> dateRanges = new ArrayList<DateRange>();

        PeriodRecord currentPeriod = findPeriod(minDate);
        if (currentPeriod == null && periods.size() > 0) {
            currentPeriod = periods.get(0);
        }

        while (currentPeriod != null) {
            DateRange fertileWindow = currentPeriod.getFertileWindow();
            // Windows ending before minDate are passed over, and cycles with no window are stepped
            // past. The first window starting after maxDate ends the walk.
            if (fertileWindow != null && fertileWindow.getEnd().gteq(minDate)) {
                if (fertileWindow.getStart().lteq(maxDate)) {
                    dateRanges.add(fertileWindow);
                } else {
                    break;
                }
            }
            currentPeriod = findPeriod(currentPeriod.getEnd().plusDays(1));
        }

        return dateRanges;
    }

    /**
     * Averages only cycles whose start and end are both recorded, which leaves out the last
     * recorded cycle and pregnancy cycles. It returns -1 when fewer than three cycles count.
     * Lengths 28, 29 and 29 give 86 / 3 = 28.67, rounded to 29.
     */
    public int getAverageCycleLength() {
        double totalDuration = 0;
        double periodCount = 0;

        for (PeriodRecord period : periods) {
            if (!period.isPredictedStart() && !period.isPredictedEnd()) {
                totalDuration += period.getCycleLength();
                periodCount++;
            }
        }

        return (periodCount >= 3) ? (int) (Math.round(totalDuration / periodCount)) : -1;
    }

    /**
     * Same rule for period lengths: only cycles with a recorded start and a recorded period end
     * count, at least three are needed, and the mean is rounded.
     */
    public int getAveragePeriodLength() {
        double totalDuration = 0;
        double periodCount = 0;

        for (PeriodRecord period : periods) {
            if (!period.isPredictedStart() && !period.isPredictedPeriodEnd()) {
                totalDuration += period.getPeriodLength();
                periodCount++;
            }
        }

        return (periodCount >= 3) ? (int) (Math.round(totalDuration / periodCount)) : -1;
    }

    /**
     * With isUnset, returns at most one event, for the recorded period end of the cycle holding
     * currentDate. Otherwise it proposes a period end of currentDate plus periodLength minus one
     * and adjusts it against the containing and the following recorded cycles. The cycleLength
     * argument hides the field of the same name, so the distance test below uses the caller's
     * value.
     */
    public List<CalendarEvent> buildStartMessages(Context context, DateTime currentDate, boolean isUnset,
                                                  int cycleLength) throws ValidationException {

        List<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>();
        PeriodRecord period = findPeriod(currentDate);

        if (isUnset) {
            if (period != null && !period.isPredictedPeriodEnd()) {
                CalendarEvent event = new CalendarEvent();
                event.eventType = 2;
                event.eventDate = CalendarDatabase.dateToInt(period.getPeriodEndText());
                event.action = 2;
                calendarEvents.add(event);
            }
        } else {
            DateTime proposedPeriodEnd = currentDate.plusDays(periodLength - 1);
            DateTime periodEndDate = null;

            if (period != null && !period.isPredictedStart()) {
                // A start placed on the recorded period end of a recorded cycle is rejected as
                // recoverable.
                if (currentDate.isSameDayAs(period.getPeriodEnd()) && !period.isPredictedPeriodEnd()) {
                    throw new ValidationException(context.getString(R.string.period_start_after_period_end), true);
                }
                // A start before the containing cycle's period end yields an event for that
                // cycle's start and drops the proposed period end.
                if (currentDate.lt(period.getPeriodEnd())) {
                    CalendarEvent event = new CalendarEvent();
                    event.eventType = 1;
                    event.eventDate = CalendarDatabase.dateToInt(period.getStartText());
                    event.action = 2;
                    calendarEvents.add(event);

                    proposedPeriodEnd = null;
                }
            }

            // the period following the one containing the date, or the first one
            PeriodRecord nextPeriod = null;
            if (period != null) {
                nextPeriod = findPeriod(period.getEnd().plusDays(1));
            } else if (!periods.isEmpty()) {
                nextPeriod = periods.get(0);
            }
            // Only a next cycle with a recorded start changes the outcome; a predicted one leaves
            // the proposed end as it is.
            if (nextPeriod != null && !nextPeriod.isPredictedStart()) {
                int periodDistance = currentDate.numDaysFrom(nextPeriod.getStartDate());
                if (periodDistance > 0) {
                    // A recorded next start fewer than cycleLength days ahead yields an event for
                    // that start and no period end. Otherwise a proposed end that reaches the next
                    // start is cut to the day before it, so a next start of Mar 20 gives Mar 19.
                    if (periodDistance < cycleLength) {
                        CalendarEvent event = new CalendarEvent();
                        event.eventType = 1;
                        event.eventDate = CalendarDatabase.dateToInt(nextPeriod.getStartText());
                        event.action = 2;
                        calendarEvents.add(event);
                    } else if (proposedPeriodEnd != null && proposedPeriodEnd.gteq(nextPeriod.getStartDate())) {
                        periodEndDate = nextPeriod.getStartDate().minusDays(1);
                    } else {
                        periodEndDate = proposedPeriodEnd;
                    }
                } else {
                    periodEndDate = proposedPeriodEnd;
                }
            } else {
                periodEndDate = proposedPeriodEnd;
            }

            // The period end is sent in the same YYYY-MM-DD form that getStartText and
            // getPeriodEndText produce.
            if (periodEndDate != null) {
                CalendarEvent event = new CalendarEvent();
                event.eventType = 2;
                event.eventDate = CalendarDatabase.dateToInt(
                        periodEndDate.format("YYYY-MM-DD"));
                event.action = 1;
                calendarEvents.add(event);
            }
        }

        return calendarEvents;
    }

    /**
     * With isUnset, the period end of a recorded cycle holding currentDate moves to the day before
     * that date, after a minimum-length check. Otherwise currentDate must fall in a recorded
     * cycle, after its start and within maxPeriodLength days of it. The returned list then holds
     * only an event for the existing recorded period end, or nothing when that end was predicted.
     */
    public List<CalendarEvent> buildEndMessages(Context context, DateTime currentDate, boolean isUnset,
                                                int minPeriodLength, int maxPeriodLength) throws ValidationException {

        List<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>();
        PeriodRecord period = findPeriod(currentDate);

        if (isUnset) {
            if (period != null && !period.isPredictedStart()) {
                // An end on the day before currentDate must still span minPeriodLength days
                // inclusive. Start Mar 1 and currentDate Mar 5 give Mar 4, which is 4 days and is
                // rejected when minPeriodLength is 5.
                DateTime newPeriodEnd = currentDate.minusDays(1);
                int daysFromStart = period.getStartDate().numDaysFrom(newPeriodEnd);
                if (daysFromStart + 1 < minPeriodLength) {
                    throw new ValidationException(context.getString(R.string.period_end_exceeds_min_length), true);
                } else {
                    CalendarEvent event = new CalendarEvent();
                    event.eventType = 2;
                    event.eventDate = CalendarDatabase.dateToInt(
                            newPeriodEnd.format("YYYY-MM-DD"));
                    event.action = 1;
                    calendarEvents.add(event);
                }
            }
        } else {
            if (period == null || period.isPredictedStart()) {
                // No recorded cycle holds the date; this is the only error here marked not
                // recoverable.
                throw new ValidationException(context.getString(R.string.period_end_without_period_start), false);
            } else {
                DateTime start = period.getStartDate();
                if (!currentDate.gt(start)) {
                    throw new ValidationException(context.getString(R.string.period_end_before_period_start), true);
                } else if (!currentDate.lteq(start.plusDays(maxPeriodLength - 1))) {
                    throw new ValidationException(context.getString(R.string.period_end_exceeds_max_length), true);
                } else if (!period.isPredictedPeriodEnd()) {
                    CalendarEvent event = new CalendarEvent();
                    event.eventType = 2;
                    event.eventDate = CalendarDatabase.dateToInt(period.getPeriodEndText());
                    event.action = 2;
                    calendarEvents.add(event);
                }
            }
        }

        return calendarEvents;
    }
}
