/*
 * Exercises DateEventActivity both from a day tapped in MonthCalendarTest's launcher and from
 * intents that carry a "date" extra in milliseconds. Helpers open the screen, tap a form row and
 * report whether it closed with RESULT_OK, read a day's stored event types straight from
 * CalendarDatabase, and fetch dialogs by fragment tag. The first test checks the child outlook on
 * a qualifying past day, and that a period start writes the start and a proposed end that the
 * month grid then shows. The second test checks unsetting, disabled and refused period ends,
 * intimacy and pregnancy rows that toggle on their own, and the confirmation asked for a future
 * day.
 */
package euso.astrosecrets.android;

import static euso.astrosecrets.android.MonthCalendarTest.BIRTH;
import static euso.astrosecrets.android.MonthCalendarTest.TODAY;
import static euso.astrosecrets.android.MonthCalendarTest.cell;
import static euso.astrosecrets.android.MonthCalendarTest.gridStart;
import static euso.astrosecrets.android.MonthCalendarTest.loadedGrid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import euso.astrosecrets.android.calendar.CalendarDatabase;
import euso.astrosecrets.android.calendar.DayInfo;
import hirondelle.date4j.DateTime;
import net.astrosecret.woman.R;

/** A day's events, opened by a tap on the month calendar and by DateEventActivity's own intent. */
@RunWith(RobolectricTestRunner.class)
public class DayEventsTest {

    /**
     * Reads the stored event type numbers for a day, keyed by its YYYY-MM-DD text, through a
     * database opened and closed on each call.
     */
    private static Set<Integer> types(DateTime day) {
        CalendarDatabase db = new CalendarDatabase(RuntimeEnvironment.getApplication());
        Set<Integer> types = db.getEventTypes(day.format("YYYY-MM-DD"));
        CalendarDatabase.closeHelper(db);
        return types;
    }

    private static DateEventActivity open(Intent intent) {
        return Robolectric.buildActivity(DateEventActivity.class, intent).setup().get();
    }

    private static DateEventActivity open(DateTime day) {
        // The day goes in as epoch milliseconds in the default time zone, the same form the
        // calendar's own tap sends, as the first test checks.
        return open(new Intent(RuntimeEnvironment.getApplication(), DateEventActivity.class)
                .putExtra("date", day.getMilliseconds(TimeZone.getDefault())));
    }

    /**
     * Each form row holds its checkbox under the shared include_form_item_checkbox id.
     */
    private static CheckBox box(Activity activity, int row) {
        return activity.findViewById(row).findViewById(R.id.include_form_item_checkbox);
    }

    /** Taps the row; true when the screen closed with RESULT_OK. */
    private static boolean tap(Activity activity, int row) {
        activity.findViewById(row).performClick();
        // Idling the main looper runs posted work before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        // False both when the screen stays open and when it closes without RESULT_OK.
        return activity.isFinishing() && shadowOf(activity).getResultCode() == Activity.RESULT_OK;
    }

    private static AlertDialog dialog(DateEventActivity activity, String tag) {
        // Dialogs live in DialogFragments found by tag; the cast expects the tag to be present.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static List<String> texts(AlertDialog dialog) {
        return TestSupport.visibleTexts(dialog.getWindow().getDecorView());
    }

    private static ShadowActivity.IntentForResult tapDay(AstroSecretsActivity launcher, GridView grid, int position) {
        // Passes the on-screen child for the position, offset by the first visible position, so
        // the listener gets the real cell view.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        // getNextStartedActivityForResult takes the request off the queue, so each tap's intent is
        // read once.
        return shadowOf(launcher).getNextStartedActivityForResult();
    }

    @Test
    public void tappingADayMarksAPeriodTheMonthThenShows() {
        AstroSecretsActivity launcher = MonthCalendarTest.launch(0, true);
        // The grid sits two levels below the ViewPager; stepping back one page shows the previous
        // month.
        ViewPager pager = (ViewPager) loadedGrid(launcher, TODAY).getParent().getParent();
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        // The previous month, all of it past.
        DateTime month = MonthCalendarTest.nextMonth(TODAY, -1);
        GridView grid = loadedGrid(launcher, month);

        // A day of the service's, with a child's sex more likely than not, shows the outlook.
        int position = -1;
        int sum;
        long n;
        // Scans from the grid's first cell for a day whose distance from BIRTH is 0 or 4 modulo 9
        // and whose day of month plus BIRTH's day of month is not a multiple of 10. floorMod keeps
        // negative distances within 0..8. Example: a distance of 13 gives 13 mod 9 = 4, and days 7
        // and 15 sum to 22, so that day is taken.
        do {
            LocalDate day = LocalDate.parse(gridStart(month).plusDays(++position).format("YYYY-MM-DD"));
            n = Math.floorMod(day.toEpochDay() - BIRTH.toEpochDay(), 9L);
            sum = day.getDayOfMonth() + BIRTH.getDayOfMonth();
        } while (n != 0 && n != 4 || sum % 10 == 0);
        ShadowActivity.IntentForResult request = tapDay(launcher, grid, position);
        // The tap's intent carries the whole month as a serialized MonthInfo; the tapped day's
        // DayInfo is read from it by date text to get the expected sign.
        DayInfo dayInfo = ((MonthInfo) request.intent.getSerializableExtra("monthData"))
                .getEvent(gridStart(month).plusDays(position).format("YYYY-MM-DD"));
        DateEventActivity activity = open(request.intent);
        int sign = dayInfo.potentialSunSign;
        // An even sum expects the female text and an odd one the male, so 22 expects female; the
        // sign indexes both zodiac_title and zodiac_info.
        assertTrue(TestSupport.visibleTexts(activity.getWindow().getDecorView()).containsAll(Arrays.asList(
                activity.getString(R.string.date_event_category_child),
                activity.getString(sum % 2 == 0 ? R.string.date_event_gender_female : R.string.date_event_gender_male),
                activity.getString(R.string.date_event_horoscope_title, activity.getResources().getStringArray(R.array.zodiac_title)[sign]),
                activity.getResources().obtainTypedArray(R.array.zodiac_info).getString(sign))));
        ImageView icon = activity.findViewById(R.id.date_event_horoscope).findViewById(R.id.include_form_item_icon);
        // The horoscope icon must be the drawable named zodiac_<sign> for the same sign index.
        assertEquals("zodiac_" + sign, activity.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));

        // Period start on the 10th writes it and the proposed end, and the month shows them.
        DateTime day = month.plusDays(9);
        // Grid index of the 10th, counted from the grid's first cell, which can lie in the month
        // before.
        int first = gridStart(month).numDaysFrom(day);
        request = tapDay(launcher, grid, first);
        assertEquals(day.getMilliseconds(TimeZone.getDefault()), request.intent.getLongExtra("date", 0));
        activity = open(request.intent);
        // Not yet set, so the tap sets the start.
        assertFalse(box(activity, R.id.date_event_period_start).isChecked());
        assertTrue(tap(activity, R.id.date_event_period_start));
        // Type 1 lands on the tapped day and type 2 four days later, on the 14th.
        assertEquals(Set.of(1), types(day));
        assertEquals(Set.of(2), types(day.plusDays(4)));
        // The launcher gets RESULT_OK by hand and reloads the month once the looper runs.
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        grid = loadedGrid(launcher, month);
        // Cell texts are joined by "|". The 9th has an empty second field, the 10th to the 14th
        // count 1 to 5 and end in event_period, and the 15th has 6 with no period mark.
        assertTrue(cell(grid, first - 1).matches("9\\|\\|.*"));
        assertTrue(cell(grid, first).matches("10\\|1\\|.*\\|event_period"));
        assertTrue(cell(grid, first + 4).matches("14\\|5\\|.*\\|event_period"));
        assertTrue(cell(grid, first + 5).matches("15\\|6\\|[^|]*\\|[^|]*"));
    }

    @Test
    public void dayEventsToggleAndAreChecked() {
        // Forty days back keeps every date in this test before today, clear of the future-day
        // confirmation until its own step.
        DateTime start = TODAY.minusDays(40);
        // A start set on a past day and then unset takes its proposed end along.
        assertTrue(tap(open(start), R.id.date_event_period_start));
        DateEventActivity activity = open(start);
        assertTrue(box(activity, R.id.date_event_period_start).isChecked());
        // A second tap on the checked start unsets it, and both the start and the end four days
        // later are gone.
        assertTrue(tap(activity, R.id.date_event_period_start));
        assertEquals(Set.of(), types(start));
        assertEquals(Set.of(), types(start.plusDays(4)));

        // An end with no start before it is disabled.
        activity = open(start.plusDays(2));
        // The checkbox and the row title are both disabled, so a tap neither saves nor opens the
        // error dialog.
        assertFalse(box(activity, R.id.date_event_period_end).isEnabled());
        assertFalse(activity.findViewById(R.id.date_event_period_end).findViewById(R.id.include_form_item_title).isEnabled());
        assertFalse(tap(activity, R.id.date_event_period_end));
        assertEquals(Set.of(), types(start.plusDays(2)));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("errorDialog"));

        // An end past the longest period can be tried and says why it is refused.
        assertTrue(tap(open(start), R.id.date_event_period_start));
        // Twelve days after a set start: the row is enabled, but the tap is refused with the error
        // dialog and nothing is written.
        activity = open(start.plusDays(12));
        assertTrue(box(activity, R.id.date_event_period_end).isEnabled());
        assertFalse(tap(activity, R.id.date_event_period_end));
        assertTrue(texts(dialog(activity, "errorDialog")).contains(activity.getString(R.string.period_end_exceeds_max_length)));
        assertEquals(Set.of(), types(start.plusDays(12)));

        // Intimacy and pregnancy toggle on their own.
        DateTime day = start.plusDays(20);
        assertTrue(tap(open(day), R.id.date_event_intimacy));
        assertTrue(tap(open(day), R.id.date_event_pregnancy));
        activity = open(day);
        assertTrue(box(activity, R.id.date_event_intimacy).isChecked() && box(activity, R.id.date_event_pregnancy).isChecked());
        assertTrue(tap(activity, R.id.date_event_intimacy));
        // Unsetting intimacy leaves pregnancy, which is stored as type 4.
        assertEquals(Set.of(4), types(day));
        assertTrue(tap(open(day), R.id.date_event_pregnancy));
        assertEquals(Set.of(), types(day));

        // A day after today asks first, and OK sets it.
        activity = open(TODAY.plusDays(1));
        // The first tap only opens confirmDialog and writes nothing.
        assertFalse(tap(activity, R.id.date_event_intimacy));
        assertEquals(Set.of(), types(TODAY.plusDays(1)));
        AlertDialog confirm = dialog(activity, "confirmDialog");
        assertTrue(texts(confirm).contains(activity.getString(R.string.date_event_confirm_future_event)));
        // The positive button then saves intimacy as type 3 and closes the screen.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Set.of(3), types(TODAY.plusDays(1)));
    }
}
