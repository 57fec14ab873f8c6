// Stand-in for the Facebook SDK initialiser (com.facebook.k, obfuscated name): logs the call.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class k {
    private static final String TAG = k.class.getName();

    private k() {
    }

    public static synchronized void a(Context context) {
        Log.d(TAG, "sdkInitialize: " + context.getPackageName());
    }
}
