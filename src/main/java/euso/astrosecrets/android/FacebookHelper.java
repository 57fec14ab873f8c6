package euso.astrosecrets.android;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Each SDK call is wrapped so any Throwable, linkage errors included, is logged and never reaches
 * the caller.
 */
public final class FacebookHelper {

    private static final String TAG = FacebookHelper.class.getName();

    private static com.facebook.a.a_2 facebookHelper;
    private static final Set<String> activeEvents = new HashSet<>();

    public static void initSdk(Context context) {
        try {
            // Given the application context, so no activity is held.
            com.facebook.k.a(context.getApplicationContext());
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void activateApp(Context context) {
        try {
            com.facebook.a.a_2.a(context);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void deactivateApp(Context context) {
        try {
            com.facebook.a.a_2.b(context);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
