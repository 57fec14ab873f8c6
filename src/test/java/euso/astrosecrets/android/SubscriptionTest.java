/*
 * Tests SubscriptionActivity, opened from drawer row 3 of the launcher. launch sets the profile's
 * creation date, which decides whether the user is in the free week. The tests flip the static
 * BillingClient switches and then read the product list's visible texts, the tagged dialog
 * fragments and FlurryAgent's logged events. The switches are reset in finally blocks because they
 * outlive a single test. Holding the BillingManager class lock keeps the list loading long enough
 * to assert it.
 */
package euso.astrosecrets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import euso.a.a.BillingClient;
import euso.a.a.OwnedPurchase;
import hirondelle.date4j.DateTime;
import net.astrosecret.woman.R;

/**
 * The subscription screen from the drawer, its products from the
 * billing stand-in, a cancelled and a failed purchase, and a failed query retried.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /** The launcher, for a stored profile created daysAgo (0: in the free week). */
    static ActivityController<AstroSecretsActivity> launch(int daysAgo) {
        // The profile server is started before the launcher is built. The date is today minus
        // daysAgo in the default zone, formatted as a four-digit year, month and day.
        TestSupport.server();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_birth_place", "Paris").putInt("settings_birth_place_id", 1)
                .putString("profile_created_date",
                        DateTime.today(TimeZone.getDefault()).minusDays(daysAgo).format("YYYY-MM-DD"))
                .commit();
        // setup takes the launcher through create, start and resume, so the drawer list exists
        // when pick is called.
        return Robolectric.buildActivity(AstroSecretsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** Taps the drawer row at the position, as its list would. */
    static void pick(BaseDrawerActivity activity, int position) {
        // position is the raw adapter row. Idling afterwards lets the click's activity start be
        // recorded.
        ListView list = activity.findViewById(R.id.menu_drawer_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null unless the tagged fragment exists and its dialog is showing. Callers can poll
     * it with idleUntil, or use assertNull to check that a dialog was dismissed. The cast assumes
     * a support AlertDialog.
     */
    static AlertDialog dialog(android.support.v4.app.FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing()
                ? (AlertDialog) fragment.getDialog() : null;
    }

    private static boolean loading(SubscriptionActivity activity) {
        // The loading layout stays visible until the product query has been answered.
        return activity.findViewById(R.id.layout_loading).getVisibility() == View.VISIBLE;
    }

    private static List<String> texts(SubscriptionActivity activity) {
        // Fails the test if loading is still shown after 20 seconds.
        assertTrue(TestSupport.idleUntil(() -> !loading(activity)));
        return TestSupport.visibleTexts(activity.findViewById(R.id.subscription_list));
    }

    /** Opens the product's row and taps its Subscribe button. */
    private static void buy(SubscriptionActivity activity, int group) {
        ExpandableListView list = activity.findViewById(R.id.subscription_list);
        // After expanding, a short settle lets the child row be laid out. getChildAt counts only
        // on-screen rows, so the flat position is offset by the first visible position.
        list.expandGroup(group);
        TestSupport.settle(100);
        View child = list.getChildAt(list.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(group, 0)) - list.getFirstVisiblePosition());
        View button = child.findViewById(R.id.subscription_buy);
        // The Subscribe button must be visible on the product's first child row before it is
        // clicked.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
    }

    private static int count(String event) {
        // Counts occurrences in the logged-event list. Tests compare counts before and after,
        // since earlier tests may have logged the same events.
        return Collections.frequency(FlurryAgent.getLoggedEvents(), event);
    }

    @Test
    public void drawerOpensTheProductsAndACancelledPurchaseIsLogged() {
        AstroSecretsActivity launcher = launch(0).get();
        SubscriptionActivity activity;
        // The stand-in's answer waits for the lock the product list is built under.
        synchronized (BillingManager.class) {
            pick(launcher, 3);
            activity = TestSupport.startNext(launcher, SubscriptionActivity.class);
            assertTrue(loading(activity));
        }
        // Expected texts: the free-week row, then each product's name, status and price.
        assertEquals(List.of("Free week", "Free week", "Monthly", "Not subscribed", "$2.99",
                "Yearly", "Not subscribed", "$9.99"), texts(activity));

        int starts = count("subscriptionMonthlyBuyStart");
        int cancels = count("subscriptionMonthlyBuyCancel");
        // Group 1 is Monthly. The flow ends in a cancel: one start and one cancel event, no error
        // dialog, and the product is still not subscribed.
        buy(activity, 1);
        assertTrue(TestSupport.idleUntil(() -> count("subscriptionMonthlyBuyCancel") == cancels + 1));
        assertEquals(starts + 1, count("subscriptionMonthlyBuyStart"));
        assertNull(dialog(activity, "errorDialog"));
        assertTrue(texts(activity).contains("Not subscribed"));
    }

    @Test
    public void aPurchaseThatFailsShowsTheErrorDialog() {
        SubscriptionActivity activity;
        // The finally block turns billing back on even if an assertion fails, because the flag is
        // static.
        try {
            AstroSecretsActivity launcher = launch(0).get();
            pick(launcher, 3);
            activity = TestSupport.startNext(launcher, SubscriptionActivity.class);
            // Waiting for the product list first means only the purchase, not the query, meets
            // unavailable billing.
            texts(activity);
            BillingClient.setBillingUnavailable(true);
            int cancels = count("subscriptionYearlyBuyCancel");
            buy(activity, 2);
            assertTrue(TestSupport.idleUntil(() -> dialog(activity, "errorDialog") != null));
            // A failed purchase logs no cancel event.
            assertEquals(cancels, count("subscriptionYearlyBuyCancel"));
        } finally {
            BillingClient.setBillingUnavailable(false);
        }
        // Read after the reset; the message is the flow-error string, a blank line, then the
        // billing failure text.
        TextView message = dialog(activity, "errorDialog").findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.subscription_purchase_flow_error)
                + "\n\nBilling service unavailable on device.", message.getText().toString());
    }

    @Test
    public void afterTheFreeWeekAFailedQueryIsRetriedAndASetPurchaseStaysInactive() {
        try {
            // A monthly purchase is marked as owned for this test only; it is cleared in the
            // finally block.
            BillingClient.setOwnedPurchases(Collections.singletonMap("net.astrosecret.monthly.2",
                    new OwnedPurchase("net.astrosecret.monthly.2", 0,
                            "{\"productId\":\"net.astrosecret.monthly.2\"}", "c2lnbmF0dXJl")));
            // Billing is off before launch, so the first product query fails. A profile created 10
            // days ago is past its free week.
            BillingClient.setBillingUnavailable(true);
            AstroSecretsActivity launcher = launch(10).get();
            pick(launcher, 3);
            SubscriptionActivity activity = TestSupport.startNext(launcher, SubscriptionActivity.class);
            // The failed query shows the confirm dialog with the query-error text.
            assertTrue(TestSupport.idleUntil(() -> dialog(activity, "confirmDialog") != null));
            TextView message = dialog(activity, "confirmDialog").findViewById(android.R.id.message);
            assertEquals(activity.getString(R.string.subscription_product_query_error), message.getText().toString());

            // Billing is re-enabled before confirming, so the retry succeeds. The lock is held as
            // in the first test, so the loading state can be asserted.
            BillingClient.setBillingUnavailable(false);
            synchronized (BillingManager.class) {
                dialog(activity, "confirmDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(loading(activity));
            }
            // The free-week row now shows "Expired". Monthly still shows "Not subscribed" despite
            // the owned purchase.
            assertEquals(List.of("Free week", "Expired", "Monthly", "Not subscribed", "$2.99",
                    "Yearly", "Not subscribed", "$9.99"), texts(activity));
            assertNull(dialog(activity, "confirmDialog"));
            // Access stays false with the free week over and the owned purchase inactive.
            assertFalse(AstroSecretsApplication.hasAccess(activity, true));
        } finally {
            // Both switches are reset whatever the outcome; null clears the owned purchases.
            BillingClient.setBillingUnavailable(false);
            BillingClient.setOwnedPurchases(null);
        }
    }
}
