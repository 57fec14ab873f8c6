// Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent): logs and keeps an in-memory record;
// while a test has set a failure, every call throws it.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings, a nesting session count and recorded events live in static fields that persist across
 * tests; only the first start and the last matching end of a session are logged.
 */
public final class FlurryAgent {
    private static final String TAG = FlurryAgent.class.getName();

    private static boolean logEvents = true;
    private static boolean logEnabled = true;
    private static String userId;
    private static int openContexts;
    private static final List<String> loggedEvents = new ArrayList<>();
    private static RuntimeException failure;

    private FlurryAgent() {
    }

    public static void setLogEvents(boolean enabled) {
        fail();
        logEvents = enabled;
    }

    public static void setLogEnabled(boolean enabled) {
        fail();
        logEnabled = enabled;
    }

    public static void setUserId(String id) {
        fail();
        userId = id;
    }

    public static void init(Context context, String key) {
        fail();
        log("init: " + key + ", user " + userId);
    }

    public static synchronized void onStartSession(Context context) {
        fail();
        if (openContexts++ == 0) {
            log("session started");
        }
    }

    public static synchronized void onEndSession(Context context) {
        fail();
        if (openContexts > 0 && --openContexts == 0) {
            log("session ended");
        }
    }

    public static synchronized void logEvent(String eventName) {
        fail();
        if (logEvents) {
            loggedEvents.add(eventName);
            log("logEvent: " + eventName);
        }
    }

    /** For tests: null clears it. */
    public static synchronized void setFailure(RuntimeException error) {
        failure = error;
    }

    /** For tests. */
    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }

    /** For tests. */
    public static synchronized int getOpenContexts() {
        return openContexts;
    }

    private static synchronized void fail() {
        if (failure != null) {
            throw failure;
        }
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }
}
