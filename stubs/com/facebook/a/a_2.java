// Stand-in for the Facebook app events logger (com.facebook.a.a_2, obfuscated name): activate/deactivate app, logs and records;
// while a test has set a failure, both calls throw it.
package com.facebook.a;

import android.content.Context;
import android.util.Log;

public final class a_2 {
    private static final String TAG = a_2.class.getName();

    private static boolean active;
    private static RuntimeException failure;

    private a_2() {
    }

    public static synchronized void a(Context context) {
        if (failure != null) {
            throw failure;
        }
        active = true;
        Log.d(TAG, "activateApp: " + context.getPackageName());
    }

    public static synchronized void b(Context context) {
        if (failure != null) {
            throw failure;
        }
        active = false;
        Log.d(TAG, "deactivateApp");
    }

    /** For tests: null clears it. */
    public static synchronized void setFailure(RuntimeException error) {
        failure = error;
    }

    /** For tests. */
    public static synchronized boolean isActive() {
        return active;
    }
}
