/*
 * Drives the app's first run under Robolectric, starting each queued intent as the next activity
 * by hand and feeding results back with receiveResult, since separately built activities pass
 * nothing to each other. The first test walks launcher, welcome pages, profile form and city
 * search, then checks the stored preferences and the month title. The second test reopens the same
 * pages from the drawer for a user who already has a birth place stored.
 */
package euso.astrosecrets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import euso.astrosecrets.android.widget.SuggestionAdapter;
import hirondelle.date4j.DateTime;
import net.astrosecret.woman.R;

/**
 * First run from the launcher: welcome pages, the profile saved through the service, then the
 * month calendar; and the pages as the drawer's user guide.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest {

    /**
     * Runs the launcher through setup, so it is created, started and resumed before it is
     * returned.
     */
    static AstroSecretsActivity launch() {
        return Robolectric.buildActivity(AstroSecretsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Title or summary line of a profile form row. */
    static String rowText(Activity activity, int rowId, int lineId) {
        return ((TextView) activity.findViewById(rowId).findViewById(lineId)).getText().toString();
    }

    /**
     * Finds the sync fragment by its TAG and expects it to be attached; the first test polls this
     * until the profile load ends.
     */
    static boolean isSyncing(ProfileActivity profile) {
        return ((ProfileSyncFragment) profile.getSupportFragmentManager()
                .findFragmentByTag(ProfileSyncFragment.TAG)).isWaiting();
    }

    @Test
    public void newUserGoesFromWelcomePagesThroughProfileToCalendar() {
        TestSupport.server();
        // The controller is kept, not only the activity, so the launcher can later be stopped,
        // restarted and resumed in the order the system uses.
        ActivityController<AstroSecretsActivity> controller = Robolectric.buildActivity(AstroSecretsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        AstroSecretsActivity launcher = controller.get();
        // Peeking leaves the intent queued for startNext, and keeping it lets the welcome result
        // match the launcher's request at the end.
        Intent welcomeIntent = shadowOf(launcher).peekNextStartedActivity();
        WelcomeActivity welcome = TestSupport.startNext(launcher, WelcomeActivity.class);
        // The welcome pages cover the launcher, so it is paused and stopped to mirror the system.
        controller.pause().stop();

        ViewPager pager = welcome.findViewById(R.id.welcome_view_pager);
        Button button = welcome.findViewById(R.id.get_started);
        // Five pages, so index 4 below is the last one, where the button turns to "Done".
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(welcome.findViewById(R.id.welcome_indicator).isShown());
        assertEquals("Get started", button.getText().toString());
        // Page changes reach the screen through the indicator.
        pager.setCurrentItem(4);
        assertEquals("Done", button.getText().toString());

        button.performClick();
        Intent profileIntent = shadowOf(welcome).peekNextStartedActivity();
        // A cancelled profile leaves the pages open.
        shadowOf(welcome).receiveResult(profileIntent, Activity.RESULT_CANCELED, null);
        assertFalse(welcome.isFinishing());
        // The peeked profile intent is still queued, so the same request now starts a real profile
        // screen.
        ProfileActivity profile = TestSupport.startNext(welcome, ProfileActivity.class);
        assertTrue(TestSupport.idleUntil(() -> !isSyncing(profile)));
        // Nothing stored yet: the birth time is known until she says otherwise.
        assertEquals("12:00 PM", rowText(profile, R.id.profile_birth_time, R.id.include_form_item_summary));

        profile.findViewById(R.id.profile_birth_place).performClick();
        Intent searchIntent = shadowOf(profile).peekNextStartedActivity();
        CitySearchActivity search = TestSupport.startNext(profile, CitySearchActivity.class);
        AutoCompleteTextView text = search.findViewById(R.id.city_search_text);
        text.setText("Lis");
        SuggestionAdapter adapter = (SuggestionAdapter) text.getAdapter();
        // The typed prefix must give exactly one suggestion before position 0 is clicked with null
        // views.
        assertTrue(TestSupport.idleUntil(() -> adapter.getCount() == 1));
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The search's own result code and intent are copied into the profile, as they are not
        // delivered between separately built activities.
        shadowOf(profile).receiveResult(searchIntent, shadowOf(search).getResultCode(),
                shadowOf(search).getResultIntent());

        // The test then waits for the screen to finish, since the save ends only after idling.
        shadowOf(profile).clickMenuItem(R.id.profile_done);
        assertTrue(TestSupport.idleUntil(profile::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(launcher);
        // Name and id come from the single suggestion picked above.
        assertEquals("Lisbon", prefs.getString("settings_birth_place", null));
        assertEquals(3, prefs.getInt("settings_birth_place_id", 0));
        assertFalse(prefs.getBoolean("settings_birth_time_unknown", true));
        DateTime today = DateTime.today(TimeZone.getDefault());
        assertEquals(today.format("YYYY-MM-DD"), prefs.getString("profile_created_date", null));

        shadowOf(welcome).receiveResult(profileIntent, Activity.RESULT_OK, null);
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        // As the system returns to a stopped screen: started again, then the result, then resumed.
        controller.restart();
        // welcomeIntent matches the launcher's original request, so this result reaches its
        // handler.
        shadowOf(launcher).receiveResult(welcomeIntent, Activity.RESULT_OK, null);
        controller.resume();
        assertFalse(launcher.isFinishing());
        assertTrue(launcher.findViewById(R.id.calendar_container).isShown());
        String[] months = launcher.getResources().getStringArray(R.array.month_names);
        // date4j months run 1 to 12, hence the minus one: in March the title is month_names[2]
        // followed by the year.
        assertEquals(months[today.getMonth() - 1] + " " + today.getYear(),
                launcher.getSupportActionBar().getTitle());
        // The profile saved today starts the free week at once.
        assertTrue(AstroSecretsApplication.hasAccess(launcher, false));
    }

    @Test
    public void userGuideFromDrawerShowsDoneAndCloses() {
        // Stored before launch, the birth place and id make this a returning user, unlike the
        // first test, which launches with nothing stored.
        PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("settings_birth_place", "London").putInt("settings_birth_place_id", 1).commit();
        AstroSecretsActivity launcher = launch();
        ListView drawer = launcher.findViewById(R.id.menu_drawer_list);
        // Drawer position 4 with id 4 and no view starts the welcome pages again.
        drawer.performItemClick(null, 4, 4);
        WelcomeActivity guide = TestSupport.startNext(launcher, WelcomeActivity.class);
        assertEquals(5, ((ViewPager) guide.findViewById(R.id.welcome_view_pager)).getAdapter().getCount());
        Button button = guide.findViewById(R.id.get_started);
        assertEquals("Done", button.getText().toString());
        button.performClick();
        assertTrue(guide.isFinishing());
        // Here Done starts nothing, whereas on the first run it opened the profile form.
        assertEquals(null, shadowOf(guide).getNextStartedActivity());
    }
}
