// Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent): logs and keeps an in-memory record.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {
    private static final String TAG = FlurryAgent.class.getName();

    private static boolean logEvents = true;
    private static boolean logEnabled = true;
    private static String userId;
    private static int openContexts;
    private static int sessionCount;
    private static final List<String> loggedEvents = new ArrayList<>();

    private FlurryAgent() {
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void init(Context context, String key) {
        log("init: " + key + ", user " + userId);
    }

    public static synchronized void onStartSession(Context context) {
        if (openContexts++ == 0) {
            sessionCount++;
            log("session started: " + sessionCount);
        }
    }

    public static synchronized void onEndSession(Context context) {
        if (openContexts > 0 && --openContexts == 0) {
            log("session ended: " + sessionCount);
        }
    }

    public static synchronized void logEvent(String eventName) {
        if (logEvents) {
            loggedEvents.add(eventName);
            log("logEvent: " + eventName);
        }
    }

    /** For tests. */
    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }

    /** For tests. */
    public static synchronized int getSessionCount() {
        return sessionCount;
    }

    /** For tests. */
    public static synchronized boolean isSessionActive() {
        return openContexts > 0;
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }
}
