/*
 * Launches AstroSecretsActivity with the MAIN/LAUNCHER intent under Robolectric and checks where
 * it lands. With empty preferences it must start WelcomeActivity, whose visible texts include the
 * welcome title. With a birth place, its id and today's profile date stored, it must start nothing
 * and show the current month in a grid driven by DateCellAdapter. The grid check joins every
 * cell's calendar_tv text with commas and looks for the month's days ",1,2,...,n," as one run.
 */
package euso.astrosecrets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import hirondelle.date4j.DateTime;

/**
 * The app from its manifest's launcher intent: the welcome pages on a new install, the month
 * calendar once a profile is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * setup() runs create through resume, so the launcher has already decided where to go when the
     * test reads it.
     */
    private static AstroSecretsActivity launch() {
        return Robolectric.buildActivity(AstroSecretsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    @Test
    public void withoutProfileLandsOnWelcomePages() {
        AstroSecretsActivity activity = launch();
        WelcomeActivity welcome = TestSupport.startNext(activity, WelcomeActivity.class);
        assertTrue(TestSupport.visibleTexts(welcome.getWindow().getDecorView())
                .contains(welcome.getString(net.astrosecret.woman.R.string.welcome_page_welcome_title)));
    }

    @Test
    public void withProfileShowsTheMonthCalendar() {
        DateTime today = DateTime.today(TimeZone.getDefault());
        // commit writes synchronously, so the profile is in place before the launcher's onCreate
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_birth_place", "Paris").putInt("settings_birth_place_id", 1)
                .putString("profile_created_date", today.format("YYYY-MM-DD")).commit();

        AstroSecretsActivity activity = launch();
        // No started activity means the launcher kept the user on its own calendar screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        String[] months = activity.getResources().getStringArray(net.astrosecret.woman.R.array.month_names);
        // month_names is zero-based while date4j months run 1..12, so month 3 reads months[2].
        assertEquals(months[today.getMonth() - 1] + " " + today.getYear(),
                activity.getSupportActionBar().getTitle());
        // The shown page's grid holds six weeks of DateCellAdapter cells, the month's days in order.
        GridView grid = findGrid(activity.findViewById(net.astrosecret.woman.R.id.calendar_container));
        assertTrue(grid.getAdapter() instanceof DateCellAdapter);
        // The leading comma anchors each number, so ",1,2," cannot match inside ",11,12,". Days of
        // the neighbouring months that pad the six weeks sit outside the run and do not disturb
        // it.
        StringBuilder days = new StringBuilder(",");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell is built fresh from the adapter, so cells scrolled out of view are read
            // too.
            View cell = grid.getAdapter().getView(i, null, grid);
            days.append(((TextView) cell.findViewById(net.astrosecret.woman.R.id.calendar_tv)).getText()).append(',');
        }
        StringBuilder month = new StringBuilder(",");
        for (int day = 1; day <= today.getNumDaysInMonth(); day++) {
            month.append(day).append(',');
        }
        assertTrue(days.toString(), days.toString().contains(month));
    }

    /**
     * Depth-first search for the first GridView that isShown, which skips grids on pager pages
     * that are not on screen.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView && view.isShown()) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }
}
