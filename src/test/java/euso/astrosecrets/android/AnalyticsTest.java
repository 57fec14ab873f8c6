package euso.astrosecrets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.a.a_2;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/**
 * J13: the launcher's analytics session and app events, and SDK calls that fail.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static int count(String event) {
        return Collections.frequency(FlurryAgent.getLoggedEvents(), event);
    }

    @Test
    public void launcherSessionAndEventsReachTheServices() {
        int open = FlurryAgent.getOpenContexts();
        ActivityController<AstroSecretsActivity> controller = SubscriptionTest.launch(0);
        assertEquals(open + 1, FlurryAgent.getOpenContexts());
        assertTrue(a_2.isActive());

        // An event not marked once is logged each time.
        int help = count("showHelp");
        SubscriptionTest.pick(controller.get(), 4);
        SubscriptionTest.pick(controller.get(), 4);
        assertEquals(help + 2, count("showHelp"));

        controller.pause();
        assertFalse(a_2.isActive());
        controller.stop();
        assertEquals(open, FlurryAgent.getOpenContexts());
        controller.start().resume();
        assertTrue(a_2.isActive());
        assertEquals(open + 1, FlurryAgent.getOpenContexts());
    }

    @Test
    public void failingServicesNeverReachTheApp() {
        int open = FlurryAgent.getOpenContexts();
        int help = count("showHelp");
        try {
            FlurryAgent.setFailure(new IllegalStateException("analytics down"));
            a_2.setFailure(new IllegalStateException("app events down"));
            ActivityController<AstroSecretsActivity> controller = SubscriptionTest.launch(0);
            SubscriptionTest.pick(controller.get(), 4);
            assertEquals(WelcomeActivity.class.getName(),
                    shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
            controller.pause().stop().destroy();
        } finally {
            FlurryAgent.setFailure(null);
            a_2.setFailure(null);
        }
        assertEquals(open, FlurryAgent.getOpenContexts());
        assertEquals(help, count("showHelp"));
    }
}
