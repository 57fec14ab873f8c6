/*
 * Checks under Robolectric that launching AstroSecretsActivity opens one Flurry session and
 * initialises the Facebook SDK. It also checks that each help pick logs a showHelp event and that
 * stop and start close and reopen the session. The second test makes FlurryAgent fail and checks
 * that the launcher still moves on to WelcomeActivity while no session or event is counted. Both
 * tests compare against counts read when they start, because the FlurryAgent figures are static
 * reads that may already hold values.
 */
package euso.astrosecrets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/**
 * The launcher's analytics session and app events, and SDK calls that fail.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Counts how many times the event name appears in FlurryAgent's logged list.
     */
    private static int count(String event) {
        return Collections.frequency(FlurryAgent.getLoggedEvents(), event);
    }

    @Test
    public void launcherSessionAndEventsReachTheServices() {
        int open = FlurryAgent.getOpenContexts();
        // The session count must rise by exactly one for the launch.
        ActivityController<AstroSecretsActivity> controller = SubscriptionTest.launch(0);
        assertEquals(open + 1, FlurryAgent.getOpenContexts());
        assertTrue(FacebookSdk.isInitialized());

        // An event not marked once is logged each time.
        int help = count("showHelp");
        // Two picks of the same item must give two more showHelp entries.
        SubscriptionTest.pick(controller.get(), 4);
        SubscriptionTest.pick(controller.get(), 4);
        assertEquals(help + 2, count("showHelp"));

        // Stopping closes the session, so the count drops back to the baseline; starting again
        // reopens it.
        controller.pause().stop();
        assertEquals(open, FlurryAgent.getOpenContexts());
        controller.start().resume();
        assertEquals(open + 1, FlurryAgent.getOpenContexts());
    }

    @Test
    public void failingServicesNeverReachTheApp() {
        int open = FlurryAgent.getOpenContexts();
        int help = count("showHelp");
        try {
            // Set inside the try so that the finally below always clears it.
            FlurryAgent.setFailure(new IllegalStateException("analytics down"));
            ActivityController<AstroSecretsActivity> controller = SubscriptionTest.launch(0);
            SubscriptionTest.pick(controller.get(), 4);
            // The launcher still goes on to the welcome screen.
            assertEquals(WelcomeActivity.class.getName(),
                    shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
            controller.pause().stop().destroy();
        } finally {
            // Cleared in finally so that later tests get working analytics.
            FlurryAgent.setFailure(null);
        }
        // Under failure no session stays open and no event is counted.
        assertEquals(open, FlurryAgent.getOpenContexts());
        assertEquals(help, count("showHelp"));
    }
}
