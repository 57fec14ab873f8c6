/*
 * Robolectric tests for the launcher's month pager. Each test seeds stored settings, local
 * calendar events and optionally a server-side profile, then launches the launcher and reads each
 * month grid's 42 cells as text. A cell is encoded as "day|cycle day|rate label|background|icons",
 * with drawable resource names shortened. The tests compare these strings with an expected model
 * built from the birth date and a recorded period. Month pages load asynchronously, so every read
 * waits through TestSupport.idleUntil until that month's data reports it needs no more loading.
 * The tests also cover the free-week cutoff, a failed service load with one-time instructions, and
 * the today menu item.
 */
package euso.astrosecrets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import euso.astrosecrets.android.calendar.CalendarDatabase;
import euso.astrosecrets.android.calendar.CalendarEvent;
import euso.astrosecrets.android.calendar.City;
import euso.astrosecrets.android.calendar.Profile;
import euso.astrosecrets.android.calendar.ProfileApi;
import hirondelle.date4j.DateTime;
import net.astrosecret.woman.R;

/** The launcher's month calendar with its cycle marks and astro days, and the today item. */
@RunWith(RobolectricTestRunner.class)
public class MonthCalendarTest {

    static final LocalDate BIRTH = LocalDate.of(1990, 5, 17);
    /**
     * Taken once in the default time zone; expected cells mark this day with the "_today"
     * background suffix.
     */
    static final DateTime TODAY = DateTime.today(TimeZone.getDefault());

    /** Her profile saved to the service as the profile screen does it. */
    static void saveOnServer() {
        // The birth city and the current city are the same City instance; the save must succeed
        // for the test to go on.
        Profile profile = new Profile();
        profile.birthDate = BIRTH.toString();
        profile.birthTime = "12:00:00";
        profile.birthTimeSpecified = true;
        profile.birthCity = profile.currentCity = new City(1, "London");
        assertTrue(ProfileApi.saveProfile(RuntimeEnvironment.getApplication(), profile));
    }

    /** A stored profile made daysAgo days ago, also on the service when asked. */
    static AstroSecretsActivity launch(int daysAgo, boolean onServer) {
        // Starts the test profile server before anything talks to it.
        TestSupport.server();
        if (onServer) {
            saveOnServer();
        }
        // profile_created_date is set daysAgo days before now. A value of 10 puts it past the free
        // week that afterTheFreeWeekNoServiceDaysAreAsked relies on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_birth_place", "London").putInt("settings_birth_place_id", 1)
                .putString("settings_birth_date_time", BIRTH + " 12:00:00")
                .putString("profile_created_date", LocalDate.now().minusDays(daysAgo).toString()).commit();
        // setup() runs the full create/start/resume cycle, so the calendar fragment exists when
        // this returns.
        return Robolectric.buildActivity(AstroSecretsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** An event written as an earlier session would have. */
    private static void store(int type, DateTime day) {
        CalendarEvent event = new CalendarEvent();
        event.eventType = type;
        // Events are keyed by day as the integer CalendarDatabase.dateToInt makes from the ISO
        // date string.
        event.eventDate = CalendarDatabase.dateToInt(day.format("YYYY-MM-DD"));
        CalendarDatabase db = new CalendarDatabase(RuntimeEnvironment.getApplication());
        db.updateCalendarEvents(Collections.singletonList(event));
        // The helper is closed so the activity later opens the database fresh.
        CalendarDatabase.closeHelper(db);
    }

    static CalendarFragment calendar(AstroSecretsActivity activity) {
        return (CalendarFragment) activity.getSupportFragmentManager().findFragmentByTag("calendarFragment");
    }

    /**
     * Finds the live page for month by its year and month arguments. Returns its MonthInfo only
     * once loading has ended, and null while it is still loading or the page has no view, which
     * lets idleUntil poll it.
     */
    private static MonthInfo loaded(AstroSecretsActivity activity, DateTime month) {
        for (Fragment f : calendar(activity).getChildFragmentManager().getFragments()) {
            if (f instanceof CalendarFragment2 && f.getView() != null && f.getArguments().getInt("year") == month.getYear()
                    && f.getArguments().getInt("month") == month.getMonth()) {
                MonthInfo info = (MonthInfo) ((CalendarFragment2) f).getGridAdapter().getExtraData().get(MonthInfo.class.getName());
                return info != null && !info.needsLoad() ? info : null;
            }
        }
        return null;
    }

    /** The month page's grid, once its loads have ended. */
    static GridView loadedGrid(AstroSecretsActivity activity, DateTime month) {
        // Child 1 of the page's root view is taken as the grid. The second loop matches pages on
        // arguments alone, relying on the wait above to have found a page with a view.
        assertTrue(TestSupport.idleUntil(() -> loaded(activity, month) != null));
        for (Fragment f : calendar(activity).getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("year") == month.getYear() && f.getArguments().getInt("month") == month.getMonth()) {
                return (GridView) ((ViewGroup) f.getView()).getChildAt(1);
            }
        }
        return null;
    }

    static DateTime gridStart(DateTime month) {
        // The last argument 1 makes the week start on Sunday, matching the "Sun" first header
        // checked in monthShowsCycleMarksAndAstroDays.
        return com.roomorama.caldroid.CalendarHelper.getGridStart(month.getMonth(), month.getYear(), 1);
    }

    static DateTime nextMonth(DateTime month, int n) {
        DateTime first = month.getStartOfMonth();
        // Steps from the first of the month, so LastDay overflow never clamps anything; for
        // example, 31 January plus one month gives 1 February.
        return n >= 0 ? first.plus(0, n, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay)
                : first.minus(0, -n, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
    }

    private static String name(Drawable drawable) {
        // For example, an entry named astro_cell_bg_border reads as cell_bg.
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(
                shadowOf(drawable).getCreatedFromResId()).replaceFirst("^astro_", "").replace("_border", "");
    }

    /** A cell as "day|cycle day|rate label|background|icons...". */
    static String cell(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.calendar_tv, R.id.calendar_cycle_day, R.id.calendar_astro_day_rating}) {
            text.append(((TextView) cell.findViewById(id)).getText()).append('|');
        }
        text.append(name(cell.findViewById(R.id.calendar_bg_img).getBackground()));
        ViewGroup icons = cell.findViewById(R.id.calendar_icon_holder);
        for (int i = 0; i < icons.getChildCount(); i++) {
            text.append('|').append(name(((ImageView) icons.getChildAt(i)).getDrawable()));
        }
        return text.toString();
    }

    /** The cells a period recorded on days 8 to 11 of the grid should give (s: day of its cycle, from 0). */
    private static List<String> expectedCells(DateTime gridStart, boolean optionalMarks) {
        List<String> cells = new ArrayList<>();
        // s is the day of the cycle counted from the period start at grid index 8, so index 0 has
        // s = -8. n is the day count since birth taken modulo 9 with floorMod, so days before
        // birth still give 0 to 8. Within the fertile days (s from 7 to 16), n == 4 gives the "+2"
        // label and the cell_bg_astro background, and n == 0 gives cell_bg_astro_main with no
        // label. The cycle day s % 28 + 1 turns s = 27 into 28 and s = 28 into 1. Period marks
        // cover s from 0 to 3, predicted ones s from 28 to 32, and pregnancy is at index 3, five
        // days before the start.
        for (int i = 0, s = -8; i < 42; i++, s++) {
            DateTime day = gridStart.plusDays(i);
            long n = Math.floorMod(LocalDate.parse(day.format("YYYY-MM-DD")).toEpochDay() - BIRTH.toEpochDay(), 9L);
            boolean fertile = s >= 7 && s <= 16;
            String text = day.getDay() + "|" + (s >= 0 ? s % 28 + 1 : "") + "|" + (fertile && n == 4 ? "+2" : "")
                    + "|cell_bg" + (fertile && n == 4 ? "_astro" : fertile && n == 0 ? "_astro_main" : "")
                    + (day.isSameDayAs(TODAY) ? "_today" : "")
                    + (s >= 0 && s <= 3 ? "|event_period" : s >= 28 && s <= 32 ? "|event_period_prediction"
                    : fertile && optionalMarks ? "|event_fertility" : "")
                    + (s == 12 && optionalMarks ? "|event_ovulation_prediction" : "")
                    + (s == 20 && optionalMarks ? "|event_intimacy" : "") + (i == 3 ? "|event_pregnancy" : "");
            cells.add(text);
        }
        return cells;
    }

    private static List<String> cells(GridView grid) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < 42; i++) {
            cells.add(cell(grid, i));
        }
        return cells;
    }

    private static String title(DateTime month) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.month_names)[
                month.getMonth() - 1] + " " + month.getYear();
    }

    @Test
    public void monthShowsCycleMarksAndAstroDays() {
        // A period of four days recorded 8 days into the grid (so that the day before its predicted next
        // start is on the next month's grid too), intimacy after it, pregnancy before it.
        DateTime start = gridStart(TODAY).plusDays(8);
        // Types 1 and 2 bound the four period days (s from 0 to 3), 3 is the intimacy at s = 20
        // and 4 the pregnancy mark, matching expectedCells.
        store(1, start);
        store(2, start.plusDays(3));
        store(3, start.plusDays(20));
        store(4, start.minusDays(5));
        AstroSecretsActivity activity = launch(0, true);
        assertEquals(title(TODAY), activity.getSupportActionBar().getTitle());
        // The first eight visible texts are the month title and the Sunday-first weekday header.
        assertEquals(Arrays.asList(title(TODAY), "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"),
                TestSupport.visibleTexts(calendar(activity).getView()).subList(0, 8));
        GridView grid = loadedGrid(activity, TODAY);
        assertTrue(grid.getAdapter() instanceof DateCellAdapter);
        assertEquals(expectedCells(gridStart(TODAY), true), cells(grid));
        // No instructions once a period is recorded.
        assertNull(calendar(activity).getChildFragmentManager().findFragmentByTag("confirmDialog"));
        // The cells are rebuilt through getView on the same adapter, so the switched-off marks
        // must vanish without a reload.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("settings_show_fertility", false)
                .putBoolean("settings_show_ovulation", false).putBoolean("settings_show_intimacy", false).commit();
        assertEquals(expectedCells(gridStart(TODAY), false), cells(grid));

        // The next month goes on with the predicted cycle; the previous one pages in too.
        ViewPager pager = (ViewPager) grid.getParent().getParent();
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        assertEquals(title(nextMonth(TODAY, 1)), activity.getSupportActionBar().getTitle());
        grid = loadedGrid(activity, nextMonth(TODAY, 1));
        // The index of the first predicted period day (start plus 28) on the next month's grid;
        // the cell before it must be cycle day 28.
        int predicted = gridStart(nextMonth(TODAY, 1)).numDaysFrom(start.plusDays(28));
        assertTrue(cell(grid, predicted - 1).startsWith(start.plusDays(27).getDay() + "|28|"));
        assertTrue(cell(grid, predicted).matches(start.plusDays(28).getDay() + "\\|1\\|.*\\|event_period_prediction"));
        // Minus two moves from next month back past the current one to the previous month.
        pager.setCurrentItem(pager.getCurrentItem() - 2);
        DateTime previous = nextMonth(TODAY, -1);
        assertEquals(title(previous), activity.getSupportActionBar().getTitle());
        grid = loadedGrid(activity, previous);
        // Index of the 1st of the previous month; its last day lies getNumDaysInMonth - 1 cells
        // later.
        int first = gridStart(previous).numDaysFrom(previous);
        assertTrue(cell(grid, first).startsWith("1|"));
        assertTrue(cell(grid, first + previous.getNumDaysInMonth() - 1).startsWith(previous.getNumDaysInMonth() + "|"));
    }

    @Test
    public void afterTheFreeWeekNoServiceDaysAreAsked() {
        GridView grid = loadedGrid(launch(10, true), TODAY);
        for (int i = 0; i < 42; i++) {
            // With the profile made 10 days ago, every cell shows only its day and a plain
            // background, with no cycle day, label or icons.
            assertTrue(cell(grid, i).matches("\\d+\\|\\|\\|cell_bg(_today)?"));
        }
        CalendarDatabase db = new CalendarDatabase(RuntimeEnvironment.getApplication());
        // No service days were stored, so the astro_service table has no rows.
        Cursor rows = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM astro_service", null);
        assertTrue(rows.moveToFirst());
        assertEquals(0, rows.getInt(0));
        rows.close();
        CalendarDatabase.closeHelper(db);
    }

    @Test
    public void failedLoadShowsTooltipAndInstructionsShowOnce() {
        // The static flag persists between tests in the same process, so it is cleared for the
        // instructions to be able to show here.
        CalendarFragment2.welcomeShown.set(false);
        // The service has no profile of hers yet, so it cannot work out her days.
        AstroSecretsActivity activity = launch(0, false);
        GridView grid = loadedGrid(activity, TODAY);
        String error = activity.getString(R.string.service_network_error);
        assertTrue(TestSupport.visibleTexts((View) grid.getParent()).contains(error));

        // Once it has it, the months loaded from then on show her days, and the instructions show once.
        saveOnServer();
        ViewPager pager = (ViewPager) grid.getParent().getParent();
        // Moves two pages ahead so the checked months (+2 and +3) load after the save. The page
        // next to the current one may already have been paged in with the error.
        pager.setCurrentItem(pager.getCurrentItem() + 2);
        for (int i = 2; i <= 3; i++) {
            grid = loadedGrid(activity, nextMonth(TODAY, i));
            assertFalse(TestSupport.visibleTexts((View) grid.getParent()).contains(error));
            assertTrue(cells(grid).toString().contains("|cell_bg_astro"));
        }
        FragmentManager pages = calendar(activity).getChildFragmentManager();
        DialogFragment instructions = (DialogFragment) pages.findFragmentByTag("confirmDialog");
        assertTrue(TestSupport.visibleTexts(instructions.getDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.welcome_initial_instructions)));
        instructions.dismiss();
        // Month +5 loads with astro days again, but the instructions, shown once, do not come
        // back.
        pager.setCurrentItem(pager.getCurrentItem() + 2);
        loadedGrid(activity, nextMonth(TODAY, 5));
        assertNull(pages.findFragmentByTag("confirmDialog"));
    }

    @Test
    public void todayItemMovesBackToTheCurrentMonth() {
        AstroSecretsActivity activity = launch(0, false);
        // RoboMenu lets the options menu be built and read without an action bar.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_today);
        // The icon drawn for today, not the plain resource.
        assertTrue(((BitmapDrawable) item.getIcon()).getBitmap().isMutable());

        ViewPager pager = (ViewPager) loadedGrid(activity, TODAY).getParent().getParent();
        int current = pager.getCurrentItem();
        // Moves three months away first so that the today item has something to undo.
        pager.setCurrentItem(current + 3);
        assertTrue(activity.onOptionsItemSelected(item));
        assertEquals(current, pager.getCurrentItem());
        assertEquals(title(TODAY), activity.getSupportActionBar().getTitle());
        // The calendar fragment's own month and year, not only the title, return to today's.
        assertEquals(TODAY.getMonth() + "/" + TODAY.getYear(), calendar(activity).getMonth() + "/" + calendar(activity).getYear());
    }
}
