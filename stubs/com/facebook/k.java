// Stand-in for the Facebook SDK initialiser (com.facebook.k, obfuscated name): logs and records the call.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class k {
    private static final String TAG = k.class.getName();

    private static boolean initialized;

    private k() {
    }

    public static synchronized void a(Context context) {
        initialized = true;
        Log.d(TAG, "sdkInitialize: " + context.getPackageName());
    }

    /** For tests. */
    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
