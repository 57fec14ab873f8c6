/*
 * Wraps Flurry analytics behind a lazily created shared tracker: the first getInstance call
 * configures and starts Flurry with the user id from AppSettings. Every Flurry call is wrapped so
 * its failures are only logged. It also remembers which event names were sent, so callers can ask
 * for an event to be sent only once.
 */
package euso.astrosecrets.android;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashSet;
import java.util.Set;

public final class AnalyticsTracker {
    private static final String TAG = AnalyticsTracker.class.getName();

    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    private static AnalyticsTracker instance;

    public static AnalyticsTracker getInstance(Context context) {
        // The class lock makes creation and Flurry setup happen once even when several threads
        // call first; if setup throws, the instance is still kept and returned, and setup is not
        // tried again.
        synchronized (AnalyticsTracker.class) {
            if (instance == null) {
                instance = new AnalyticsTracker();
                // Configure Flurry.
                try {
                    FlurryAgent.setLogEvents(true);
                    FlurryAgent.setLogEnabled(false);
                    FlurryAgent.setUserId(AppSettings.getUserId(context));
                    FlurryAgent.init(context, FLURRY_API_KEY);
                } catch (Throwable e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            return instance;
        }
    }

    /**
     * Names sent through this instance, held in memory only, so one-time checks start over when
     * the process restarts.
     */
    private Set<String> loggedEvents;

    public AnalyticsTracker() {
        this.loggedEvents = new HashSet<>();
    }

    public void startSession(Context context) {
        try {
            FlurryAgent.onStartSession(context);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void endSession(Context context) {
        try {
            FlurryAgent.onEndSession(context);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void logEvent(String eventName) {
        logEventOnce(eventName, false);
    }

    /**
     * Every successful send records the name, even with onlyOnce false; for example, after
     * logEvent("x") a call to logEventOnce("x", true) is skipped. A name is recorded only after
     * FlurryAgent.logEvent returns, so a send that throws can be tried again.
     */
    public void logEventOnce(String eventName, boolean onlyOnce) {
        try {
            if (onlyOnce && loggedEvents.contains(eventName)) {
                //skip already logged event
                return;
            }

            Log.d(TAG, "logEvent: " + eventName);

            FlurryAgent.logEvent(eventName);
            loggedEvents.add(eventName);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
