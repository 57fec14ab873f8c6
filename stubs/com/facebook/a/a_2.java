// Stand-in for the Facebook app events logger (com.facebook.a.a_2, obfuscated name): activate/deactivate app, logs and records.
package com.facebook.a;

import android.content.Context;
import android.util.Log;

public final class a_2 {
    private static final String TAG = a_2.class.getName();

    private static boolean active;

    private a_2() {
    }

    public static synchronized void a(Context context) {
        active = true;
        Log.d(TAG, "activateApp: " + context.getPackageName());
    }

    public static synchronized void b(Context context) {
        active = false;
        Log.d(TAG, "deactivateApp");
    }

    /** For tests. */
    public static synchronized boolean isActive() {
        return active;
    }
}
