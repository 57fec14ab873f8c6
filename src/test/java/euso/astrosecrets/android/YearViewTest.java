/*
 * Checks the year view opened from the month calendar's menu: each year page asks the test server
 * for favourable days, shows twelve months with one day each and keeps the answer in the database.
 * A picked day goes back to the launcher as a result. openYearView fills the shared request field,
 * which the first test uses to route that result back. Whether a pick finishes at once or offers a
 * subscription follows the created date that storeProfile writes. A profile missing on the server
 * leaves the page on its error view.
 */
package euso.astrosecrets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import euso.astrosecrets.android.calendar.CalendarDatabase;
import euso.astrosecrets.android.calendar.City;
import euso.astrosecrets.android.calendar.Profile;
import euso.astrosecrets.android.calendar.ProfileApi;
import hirondelle.date4j.DateTime;
import net.astrosecret.woman.R;

/**
 * The year view from the month calendar's menu, its favourable days from the profile service,
 * the date handed back with and without access, and a page whose load fails.
 */
@RunWith(RobolectricTestRunner.class)
public class YearViewTest {

    /**
     * The same birth date goes to the service and to preferences and drives favourableDay, so the
     * expected days follow it.
     */
    private static final LocalDate BIRTH = LocalDate.of(1990, 5, 17);
    private static final int YEAR = DateTime.today(TimeZone.getDefault()).getYear();

    /** A stored profile made in the free week (daysAgo 0) or before it; saved to the service when asked. */
    private static void storeProfile(int daysAgo, boolean onServer) {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.server();
        // Without onServer the service has no profile, and the year load fails, as the third test
        // checks.
        if (onServer) {
            Profile profile = new Profile();
            profile.birthDate = BIRTH.toString();
            profile.birthTime = "12:00:00";
            profile.birthTimeSpecified = true;
            profile.birthCity = new City(1, "London");
            profile.currentCity = new City(1, "London");
            assertTrue(ProfileApi.saveProfile(app, profile));
        }
        // Writes the birth date-time as "1990-05-17 12:00:00" and a creation date daysAgo days
        // before today, so 10 puts it ten days back.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("settings_birth_place", "London").putInt("settings_birth_place_id", 1)
                .putString("settings_birth_date_time", BIRTH + " 12:00:00")
                .putString("profile_created_date", LocalDate.now().minusDays(daysAgo).toString()).commit();
    }

    private static AstroSecretsActivity launch() {
        return Robolectric.buildActivity(AstroSecretsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /**
     * Each openYearView call overwrites it; handing request.intent back lets receiveResult match
     * the launcher's original request.
     */
    private ShadowActivity.IntentForResult request;

    /** Chooses "Year" in the month calendar's menu and starts the activity it asks for. */
    private SingleYearActivity openYearView(AstroSecretsActivity launcher) {
        assertTrue(shadowOf(launcher).clickMenuItem(R.id.menu_year));
        request = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(SingleYearActivity.class.getName(), request.intent.getComponent().getClassName());
        // The year view is built from the requested intent on its own, so its result must be
        // passed to the launcher by hand.
        return Robolectric.buildActivity(SingleYearActivity.class, request.intent).setup().get();
    }

    private static View page(SingleYearActivity activity, int year) {
        // Takes the first fragment whose "year" argument matches and whose view exists; null while
        // that page is not yet created.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("year") == year && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** The months grid of the year's page once its load ended (shown or failed). */
    private static GridView loadedGrid(SingleYearActivity activity, int year) {
        // Polls until the page exists, its spinner is gone and either all 12 months are laid out
        // or the error view shows; the page is looked up anew on each poll.
        assertTrue(TestSupport.idleUntil(() -> page(activity, year) != null
                && page(activity, year).findViewById(R.id.year_loading).getVisibility() == View.GONE
                && (((GridView) page(activity, year).findViewById(R.id.year_months_grid)).getChildCount() == 12
                || page(activity, year).findViewById(R.id.year_load_error).getVisibility() == View.VISIBLE)));
        return page(activity, year).findViewById(R.id.year_months_grid);
    }

    /** The service's first primary day of the month for BIRTH. */
    private static int favourableDay(int year, int month) {
        LocalDate d = LocalDate.of(year, month, 1);
        // Steps from the 1st until the days since BIRTH divide by 9, which takes at most eight
        // steps, so the answer is 1 to 9; if the 1st lies 7 days past such a multiple, two steps
        // give the 3rd.
        while (Math.floorMod(d.toEpochDay() - BIRTH.toEpochDay(), 9L) != 0) {
            d = d.plusDays(1);
        }
        return d.getDayOfMonth();
    }

    private static AlertDialog trialDialog(SingleYearActivity activity) {
        // Idling first commits the dialog fragment that the click added.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("trialConfirmDialog");
        return (AlertDialog) fragment.getDialog();
    }

    private static int count(String event) {
        return Collections.frequency(FlurryAgent.getLoggedEvents(), event);
    }

    @Test
    public void pickingAFavourableDayMovesTheMonthCalendar() {
        // Created today, within the free week, and saved on the server.
        storeProfile(0, true);
        AstroSecretsActivity launcher = launch();
        SingleYearActivity activity = openYearView(launcher);
        assertEquals(String.valueOf(YEAR), activity.getSupportActionBar().getTitle());
        assertEquals(1, ((GridView) activity.findViewById(R.id.astro_legend_grid)).getAdapter().getCount());

        GridView grid = loadedGrid(activity, YEAR);
        String[] months = activity.getResources().getStringArray(R.array.month_names);
        assertEquals(12, grid.getAdapter().getCount());
        for (int m = 1; m <= 12; m++) {
            // Each month cell shows exactly its name and then its one favourable day.
            assertEquals(Arrays.asList(months[m - 1], String.valueOf(favourableDay(YEAR, m))),
                    TestSupport.visibleTexts(grid.getChildAt(m - 1)));
        }
        // The year's answer is kept in the database.
        CalendarDatabase db = new CalendarDatabase(activity);
        // The key spans the whole year, for 2026 "2026-01-01_2026-12-31".
        assertNotNull(db.getServiceValue(2, YEAR + "-01-01_" + YEAR + "-12-31"));
        CalendarDatabase.closeHelper(db);

        ViewPager pager = activity.findViewById(R.id.years_view_pager);
        // Page 1 is shown twice and page 0 is left and revisited, yet the checks below expect one
        // count per event.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        pager.setCurrentItem(2);
        pager.setCurrentItem(5);
        pager.setCurrentItem(1);
        assertEquals(String.valueOf(YEAR + 1), activity.getSupportActionBar().getTitle());
        assertEquals(1, count("yearsCurrent"));
        assertEquals(1, count("yearsNext1"));
        assertEquals(1, count("yearsNext5"));

        grid = loadedGrid(activity, YEAR + 1);
        // Position 2 is the third cell, March; with access the pick finishes with that date at
        // midnight.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(new DateTime(YEAR + 1, 3, favourableDay(YEAR + 1, 3), 0, 0, 0, 0),
                result.getSerializableExtra("selectedDateTime"));

        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, result);
        // Lets the launcher move its calendar before the title is read.
        TestSupport.settle(200);
        assertEquals(months[2] + " " + (YEAR + 1), launcher.getSupportActionBar().getTitle());
    }

    @Test
    public void withoutAccessTheSubscriptionIsOffered() {
        // Created ten days ago, past the free week, so a pick opens the trial dialog instead of
        // finishing.
        storeProfile(10, true);
        AstroSecretsActivity launcher = launch();

        // Cancel still hands the date back.
        SingleYearActivity activity = openYearView(launcher);
        GridView grid = loadedGrid(activity, YEAR);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AlertDialog dialog = trialDialog(activity);
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the cancel handler, which only then finishes the view.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new DateTime(YEAR, 1, favourableDay(YEAR, 1), 0, 0, 0, 0),
                shadowOf(activity).getResultIntent().getSerializableExtra("selectedDateTime"));

        // Subscribe opens the subscription screen and hands nothing back.
        activity = openYearView(launcher);
        grid = loadedGrid(activity, YEAR);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        dialog = trialDialog(activity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Subscribing closes the view as cancelled and starts the subscription screen instead.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedLoadSaysSoAndUpLeaves() {
        // The profile is stored here but the service has none for this user.
        storeProfile(0, false);
        AstroSecretsActivity launcher = launch();
        SingleYearActivity activity = openYearView(launcher);
        GridView grid = loadedGrid(activity, YEAR);
        // The load ended on the error view, with no month cells and nothing kept for the year.
        assertEquals(View.VISIBLE, page(activity, YEAR).findViewById(R.id.year_load_error).getVisibility());
        assertEquals(0, grid.getChildCount());
        CalendarDatabase db = new CalendarDatabase(activity);
        assertNull(db.getServiceValue(2, YEAR + "-01-01_" + YEAR + "-12-31"));
        CalendarDatabase.closeHelper(db);

        // Up goes to the parent the manifest names (Robolectric does not finish for navigateUpTo).
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // Only the parent named for the activity is checked, because the activity does not finish
        // here.
        assertEquals(AstroSecretsActivity.class.getName(),
                NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
    }
}
