package euso.astrosecrets.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import euso.astrosecrets.android.MonthInfo;
import euso.astrosecrets.android.date.DateHelper;
import hirondelle.date4j.DateTime;
import net.astrosecret.woman.R;

/** The rules under the month calendar and the day events. Day n is the n-th day from 1 March 2026. */
@RunWith(RobolectricTestRunner.class)
public class CycleRulesTest {

    private static final DateTime BASE = new DateTime(2026, 3, 1, 0, 0, 0, 0);
    private final Context context = RuntimeEnvironment.getApplication();

    private static DateTime d(int n) {
        return BASE.plusDays(n - 1);
    }

    private static int n(DateTime date) {
        return BASE.numDaysFrom(date) + 1;
    }

    private static List<DateTime> days(int... n) {
        List<DateTime> list = new ArrayList<>();
        for (int i : n) {
            list.add(d(i));
        }
        return list;
    }

    private static CycleTracker tracker(int min, int max, List<DateTime> starts, List<DateTime> ends, List<DateTime> logged) {
        CycleTracker tracker = new CycleTracker(d(min), d(max), 28, 5, 8, 17);
        tracker.recalculate(starts, ends, logged);
        return tracker;
    }

    private static CycleTracker tracker(int min, int max, int... starts) {
        return tracker(min, max, days(starts), days(), days());
    }

    /** The cycles as "start-end period-end fertile-window ovulation", "?" after a predicted date. */
    private static List<String> cycles(CycleTracker tracker) {
        List<String> list = new ArrayList<>();
        PeriodRecord last = null;
        for (DateTime day = d(-60); day.lteq(d(200)); day = day.plusDays(1)) {
            PeriodRecord p = tracker.findPeriod(day);
            if (p != null && p != last) {
                DateRange w = p.getFertileWindow();
                String text = n(p.getStart()) + (p.isPredicted() ? "?-" : "-") + n(p.getEnd()) + (p.isPredictedEnd() ? "?" : "")
                        + " p" + n(p.getPeriodEnd()) + (p.isPredictedPeriodEnd() ? "?" : "")
                        + (w == null ? "" : " f" + n(w.getStart()) + "-" + n(w.getEnd()));
                for (DateTime o = p.getStart(); o.lteq(p.getEnd()); o = o.plusDays(1)) {
                    text += p.isOvulationDate(o) ? " o" + n(o) : "";
                }
                list.add(text);
                last = p;
            }
        }
        return list;
    }

    /** Events as "type:day:state", or the refusal as "!message" ("!!" when it cannot be mended). */
    private String messages(CycleTracker tracker, boolean start, int day, boolean isUnset, int length) {
        List<String> list = new ArrayList<>();
        try {
            for (CalendarEvent e : start ? tracker.buildStartMessages(context, d(day), isUnset, length)
                    : tracker.buildEndMessages(context, d(day), isUnset, length, 10)) {
                list.add(e.eventType + ":" + n(DateHelper.parseDayStart(CalendarDatabase.intToDate(e.eventDate)))
                        + ":" + e.action);
            }
        } catch (ValidationException e) {
            list.add((e.isRecoverable() ? "!" : "!!") + e.getMessage());
        }
        return list.toString();
    }

    @Test
    public void recalculateBuildsRecordedAndPredictedCycles() {
        // The next start closes a cycle, an end on the start day is none, the last start's cycle
        // is predicted and so are the cycles after it up to the max date.
        assertEquals(Arrays.asList("1-28 p4 f8-17 o13", "29-56? p33? f36-45 o41", "57?-84? p61? f64-73 o69"),
                cycles(tracker(1, 80, days(1, 29), days(1, 4), days())));
        // Whole cycles before the min date are skipped.
        assertEquals(Arrays.asList("1-28? p5? f8-17 o13", "85?-112? p89? f92-101 o97", "113?-140? p117? f120-129 o125"),
                cycles(tracker(100, 130, 1)));
        // A pregnancy leaves its cycle without fertile days and, after the last start, ends the predictions.
        CycleTracker tracker = tracker(1, 80, days(1, 29), days(), days(10));
        assertEquals(Arrays.asList("1-28? p5?", "29-56? p33? f36-45 o41", "57?-84? p61? f64-73 o69"), cycles(tracker));
        assertTrue(tracker.isPregnancyDate("2026-03-10"));
        assertEquals(Arrays.asList("1-28? p5? f8-17 o13"), cycles(tracker(1, 80, days(1), days(), days(40))));
        // A long period moves the fertile window after it; one as long as the window leaves none.
        assertEquals("1-28 p10 f11-17 o14", cycles(tracker(1, 28, days(1, 29), days(10), days())).get(0));
        assertEquals("1-28 p17", cycles(tracker(1, 28, days(1, 29), days(17), days())).get(0));
        assertEquals("[10, 14, 17]", Arrays.toString(PeriodRecord.splitRange(28, 10, 8, 17)));
        assertEquals("[8, 8, 8]", Arrays.toString(PeriodRecord.splitRange(28, 5, 8, 6)));
    }

    @Test
    public void predictionsAndAverages() {
        // Windows before the min date are passed, the first after the max date ends the walk;
        // without a cycle on the min date the walk starts at the first one.
        assertEquals("[36-45]", windows(tracker(20, 60, 1)));
        assertEquals("[37-46, 65-74]", windows(tracker(1, 70, 30)));
        // Cycles of 30, 31 and 31 days with periods of 5, 5 and 4; the last start's cycle is predicted.
        CycleTracker tracker = tracker(1, 93, days(1, 31, 62, 93), days(5, 35, 65), days());
        assertEquals(31, tracker.getAverageCycleLength());
        assertEquals(5, tracker.getAveragePeriodLength());
        tracker = tracker(1, 62, days(1, 31, 62), days(5, 35), days());
        assertEquals(-1, tracker.getAveragePeriodLength());
        assertEquals(-1, tracker.getAverageCycleLength());
        // With both settings on, the calendar predicts from the recorded averages.
        CalendarDatabase db = new CalendarDatabase(context);
        store(db, 1, 1, 1, 31, 62, 93);
        store(db, 2, 1, 6, 36, 67);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.settings_key_cycle_length_average), true)
                .putBoolean(context.getString(R.string.settings_key_period_length_average), true).commit();
        assertEquals("93-123? p98? f100-109 o105", cycles(CycleCalendarFactory.createForRange(context, d(93), d(100), db)).get(1));
        CalendarDatabase.closeHelper(db);
    }

    private static String windows(CycleTracker tracker) {
        List<String> list = new ArrayList<>();
        for (DateRange range : tracker.getPredictions()) {
            list.add(n(range.getStart()) + "-" + n(range.getEnd()));
        }
        return list.toString();
    }

    @Test
    public void startAndEndMessages() {
        // A recorded period 1-5, a recorded start on day 29 with a predicted end, predictions from day 57.
        CycleTracker t = tracker(1, 60, days(1, 29), days(5), days());
        String startAfterEnd = "[!" + context.getString(R.string.period_start_after_period_end) + "]";
        assertEquals("[2:5:2]", messages(t, true, 3, true, 2));
        assertEquals("[]", messages(t, true, 30, true, 2));
        assertEquals(startAfterEnd, messages(t, true, 5, false, 2));
        // Inside a recorded period its start goes, and a recorded next start nearer than the cycle.
        assertEquals("[1:1:2, 1:29:2]", messages(t, true, 3, false, 28));
        assertEquals("[1:1:2]", messages(t, true, 3, false, 2));
        assertEquals("[1:29:2]", messages(t, true, 20, false, 28));
        // Else the proposed end, kept before the next start.
        assertEquals("[2:24:1]", messages(t, true, 20, false, 2));
        assertEquals("[2:28:1]", messages(t, true, 26, false, 2));
        assertEquals("[2:14:1]", messages(tracker(1, 60), true, 10, false, 2));

        // Unsetting an end moves it a day back, unless the period gets too short.
        assertEquals("[2:4:1]", messages(t, false, 5, true, 2));
        assertEquals("[!" + context.getString(R.string.period_end_exceeds_min_length) + "]", messages(t, false, 5, true, 5));
        assertEquals("[]", messages(t, false, 58, true, 2));
        // Setting one needs a recorded start before it, within the longest period.
        String noStart = "[!!" + context.getString(R.string.period_end_without_period_start) + "]";
        assertEquals(noStart, messages(t, false, 58, false, 2));
        assertEquals(noStart, messages(t, false, -3, false, 2));
        assertEquals("[!" + context.getString(R.string.period_end_before_period_start) + "]", messages(t, false, 1, false, 2));
        assertEquals("[!" + context.getString(R.string.period_end_exceeds_max_length) + "]", messages(t, false, 11, false, 2));
        // A recorded end is replaced, a predicted one needs nothing.
        assertEquals("[2:5:2]", messages(t, false, 4, false, 2));
        assertEquals("[]", messages(t, false, 31, false, 2));
    }

    private static void store(CalendarDatabase db, int type, int state, int... n) {
        List<CalendarEvent> list = new ArrayList<>();
        for (int i : n) {
            CalendarEvent event = new CalendarEvent();
            event.eventType = type;
            event.eventDate = CalendarDatabase.dateToInt(d(i).format("YYYY-MM-DD"));
            event.action = state;
            list.add(event);
        }
        db.updateCalendarEvents(list);
    }

    @Test
    public void calendarTableQueries() {
        CalendarDatabase db = new CalendarDatabase(context);
        store(db, 1, 1, 1, 29, 57, 85, 29);
        store(db, 2, 1, 3, 33);
        store(db, 3, 1, 29, 40, 55);
        store(db, 4, 1, 20, 200);
        assertEquals(Set.of(1, 3), db.getEventTypes("2026-03-29"));
        assertEquals(d(29), db.getLastPeriodStart(d(56)));
        assertEquals(d(57), db.getLastPeriodStart(d(57)));
        assertNull(db.getLastPeriodStart(d(0)));

        // A range gets its own events and the nearest ones before and after it.
        CycleTracker tracker = new CycleTracker(d(50), d(60), 28, 5, 8, 17);
        db.loadWomanCalendar(tracker);
        assertEquals(Arrays.asList("29-56 p33 f36-45 o41", "57-84 p61? f64-73 o69", "85-112? p89? f92-101 o97"),
                cycles(tracker));
        assertTrue(tracker.isLogged("2026-04-24"));
        assertFalse(tracker.isLogged("2026-04-09"));
        assertTrue(tracker.isPregnancyDate("2026-03-20"));

        // State 2 deletes.
        store(db, 1, 2, 29);
        store(db, 3, 2, 55);
        assertEquals(Set.of(3), db.getEventTypes("2026-03-29"));
        assertEquals(Set.of(), db.getEventTypes("2026-04-24"));
        assertEquals(d(1), db.getLastPeriodStart(d(56)));
        CalendarDatabase.closeHelper(db);
    }

    @Test
    public void serviceDaysAreIndexedByDay() throws Exception {
        CalendarDatabase db = new CalendarDatabase(context);
        String day = "{\"date\":\"2026-03-0%s\",\"type\":\"%s\",\"rate\":%s},";
        db.saveService(2, "2026-01-01_2026-12-31", ("{\"version\":\"2.0\",\"days\":["
                + String.format(day, "5 00:00:00", "primary", 5) + String.format(day, "5 00:00:00", "secondary", 2)
                + String.format(day, "6 00:00:00", "secondary", 2) + String.format(day, "6 12:00:00", "primary", 4)
                + String.format(day, "7 00:00:00", "primary", -1)
                + String.format(day, "8 00:00:00", "secondary", 1) + String.format(day, "8 00:00:00", "secondary", 0) + "]}").replace(",]", "]"));
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, DayInfo> e : new TreeMap<>(CycleCalendarFactory.loadYear(context, 2026, false, db)).entrySet()) {
            text.append(e.getKey()).append(' ').append(e.getValue().type).append(e.getValue().rate).append(',');
        }
        assertEquals("2026-03-05 primary5,2026-03-06 primary4,2026-03-08 secondary0,", text.toString());
        // Nothing kept and no download asked: no days.
        assertNull(CycleCalendarFactory.loadYear(context, 2027, false, db));
        CalendarDatabase.closeHelper(db);
    }

    @Test
    public void monthLoadState() {
        // Only a local load that ended without days and without an error asks the server.
        MonthInfo month = new MonthInfo(2026, 3, false);
        assertTrue(month.needsLoad());
        assertFalse(new MonthInfo(2026, 3, true).needsLoad());
        month.setValue(false);
        assertFalse(month.needsLoad());
        month = new MonthInfo(2026, 3, false);
        month.setEvents(Map.of());
        assertFalse(month.needsLoad());
        // The instructions wait for loaded days, a profile without periods, and no error.
        assertFalse(month.isSynced());
        month.setTracker(tracker(1, 42));
        assertTrue(month.isSynced());
        month.setTracker(tracker(1, 42, 10));
        assertFalse(month.isSynced());
        month.setTracker(tracker(1, 42));
        month.setValue(true);
        assertFalse(month.isSynced());
        month = new MonthInfo(2026, 3, false);
        month.setTracker(tracker(1, 42));
        assertFalse(month.isSynced());
    }
}
