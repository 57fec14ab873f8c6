/*
 * Robolectric tests that drive the navigation drawer on the month-calendar launcher and on the
 * secondary screens, using the launch and pick helpers from SubscriptionTest and TestSupport. Each
 * test launches the launcher, picks drawer rows by position and checks the starts recorded by the
 * activity shadow. Reading a start removes it from the shadow's queue, so each check sees only
 * starts that happened after the previous one. The tests use this row order: 0 calendar, 1 profile
 * in edit mode, 2 preferences, 3 subscription, 4 user guide, 5 contact list, 6 about list.
 */
package euso.astrosecrets.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import net.astrosecret.woman.R;

/**
 * The drawer's items from the month calendar and from the secondary screens, the menu key,
 * and the Contact us and About lists.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Takes the oldest unread start and asserts that it targets type. If nothing was started, the
     * intent is null and this fails with a NullPointerException rather than an assertion message.
     */
    private static Intent next(Activity activity, Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Whether the drawer is open once its slide ended; the slide moves as each frame is drawn. */
    private static boolean drawerOpen(Activity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.layout_astro_base);
        // The drawer slide is animated, so sixty 16 ms frames (about 960 ms of looper time) are
        // stepped, with computeScroll called after each so the drawer's scroller moves forward.
        // The result is only right if the slide ends within that time.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(activity.findViewById(R.id.menu_drawer_list));
    }

    private static void menuKey(Activity activity) {
        // Sends a full press, down then up, as a real key would deliver it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
    }

    @Test
    public void calendarDrawerOpensEachScreen() {
        AstroSecretsActivity launcher = SubscriptionTest.launch(0).get();
        menuKey(launcher);
        assertTrue(drawerOpen(launcher));
        // The menu key toggles the drawer, so the second press closes what the first opened.
        menuKey(launcher);
        assertFalse(drawerOpen(launcher));

        // Reopens the drawer so the next pick can also check that choosing a row closes it.
        menuKey(launcher);
        SubscriptionTest.pick(launcher, 1);
        assertTrue(next(launcher, ProfileActivity.class).getBooleanExtra("profileModeEdit", false));
        assertFalse(drawerOpen(launcher));
        SubscriptionTest.pick(launcher, 2);
        next(launcher, UserPreferencesActivity.class);
        SubscriptionTest.pick(launcher, 3);
        next(launcher, SubscriptionActivity.class);
        SubscriptionTest.pick(launcher, 4);
        assertTrue(next(launcher, WelcomeActivity.class).getBooleanExtra("welcomeModeUserGuide", false));
        // Row 0 is the calendar that is already shown, so nothing starts and the launcher is not
        // finished.
        SubscriptionTest.pick(launcher, 0);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void secondaryScreensStayForThemselvesAndFinishWhenLeft() {
        AstroSecretsActivity launcher = SubscriptionTest.launch(0).get();
        SubscriptionTest.pick(launcher, 3);
        // Starts the subscription screen from the pending intent, then walks back through
        // preferences and profile to the calendar. At each step the test first picks the current
        // screen's own row, then the next screen's row.
        BaseDrawerActivity screen = TestSupport.startNext(launcher, SubscriptionActivity.class);
        Class<?>[] route = {UserPreferencesActivity.class, ProfileActivity.class, AstroSecretsActivity.class};
        // current[i] is the row of the screen shown at step i, and target[i] is the row of
        // route[i]: 3 to 2, 2 to 1, 1 to 0.
        int[] current = {3, 2, 1};
        int[] target = {2, 1, 0};
        for (int i = 0; i < route.length; i++) {
            SubscriptionTest.pick(screen, current[i]);
            // Picking the screen's own row must neither start anything nor finish it.
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertFalse(screen.isFinishing());
            SubscriptionTest.pick(screen, target[i]);
            // Leaving for another row finishes the current screen.
            assertTrue(screen.isFinishing());
            // On the last step the target is the calendar, which is checked after the loop rather
            // than started here.
            if (i < 2) {
                screen = (BaseDrawerActivity) TestSupport.startNext(screen, route[i].asSubclass(Activity.class));
            }
        }
        // Exact equality: going back to the calendar must carry only FLAG_ACTIVITY_CLEAR_TOP and
        // no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next(screen, AstroSecretsActivity.class).getFlags());
    }

    /**
     * Picks drawerItem, finds the dialog it opened by tag, and clicks list row item using a view
     * built by the list's adapter. It then idles the main looper so the click and the dismissal
     * run. The check passes when the dialog is gone or no longer showing.
     */
    private static void choose(BaseDrawerActivity activity, int drawerItem, String tag, int item) {
        SubscriptionTest.pick(activity, drawerItem);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = dialog.getDialog().findViewById(R.id.dialog_list);
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    @Test
    public void contactAndAboutListsSendTheirIntents() {
        AstroSecretsActivity launcher = SubscriptionTest.launch(0).get();
        // Contact row 0 builds a plain-text send intent addressed to the single support address,
        // with the contact subject string.
        choose(launcher, 5, "contactDialog", 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertArrayEquals(new String[]{"support@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(launcher.getString(R.string.contact_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));

        // Contact row 1 sends the tell-a-friend text through ACTION_SEND.
        choose(launcher, 5, "contactDialog", 1);
        intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(launcher.getString(R.string.tell_a_friend_body), intent.getStringExtra(Intent.EXTRA_TEXT));

        // Robolectric does not check intents by default, so the store URI intent is recorded as
        // is.
        choose(launcher, 5, "contactDialog", 2);
        assertEquals(Uri.parse("market://details?id=net.astrosecret.woman"),
                shadowOf(launcher).getNextStartedActivity().getData());
        // Without a store app the web store page opens instead.
        String web = "http://play.google.com/store/apps/details?id=net.astrosecret.woman";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A resolver is registered only for the web URL. With activity checks on, starting the
        // store URI fails, and the code falls back to the web page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        choose(launcher, 5, "contactDialog", 2);
        assertEquals(Uri.parse(web), shadowOf(launcher).getNextStartedActivity().getData());
        // Turns checking back off so the about-list starts below are recorded unchecked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        choose(launcher, 6, "aboutDialog", 0);
        assertEquals(Uri.parse("https://example.com/"), shadowOf(launcher).getNextStartedActivity().getData());
        choose(launcher, 6, "aboutDialog", 1);
        assertEquals(Uri.parse("https://example.com/privacy"), shadowOf(launcher).getNextStartedActivity().getData());
        // The queue is empty, so every pick started exactly one activity.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
