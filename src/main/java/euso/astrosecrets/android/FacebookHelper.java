/*
 * Static wrapper over the Facebook SDK for initialisation and app activation or deactivation; each
 * call catches any Throwable and only logs it, so SDK failures never reach the caller.
 */
package euso.astrosecrets.android;

import android.content.Context;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.util.HashSet;
import java.util.Set;

public final class FacebookHelper {

    private static final String TAG = FacebookHelper.class.getName();

    private static AppEventsLogger appEventsLogger;
    private static final Set<String> activeEvents = new HashSet<>();

    public static void initSdk(Context context) {
        try {
            // Passes the application context, so the SDK keeps no reference to an activity.
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void activateApp(Context context) {
        try {
            AppEventsLogger.activateApp(context);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void deactivateApp(Context context) {
        try {
            AppEventsLogger.deactivateApp(context);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
