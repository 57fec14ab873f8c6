/*
 * Sends the locally stored calendar events to the server when a backup has been flagged as
 * pending.
 */
package euso.astrosecrets.android.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import euso.astrosecrets.android.AstroSecretsApplication;
import euso.astrosecrets.android.AppSettings;

public class CalendarSync {

    private static final String TAG = CalendarSync.class.getName();

    /**
     * Backups calendar to the server when a backup is pending
     *
     * @param context   application context
     */
    public static void syncCalendar(Context context) {
        CalendarDatabase calendarDb = null;
        try {
            // Nothing is done without access or a pending flag.
            if (AstroSecretsApplication.hasAccess(context, false)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (AppSettings.isBackupPending(prefs)) {
                    calendarDb = new CalendarDatabase(context);
                    if (ProfileApi.backupCalendar(context, calendarDb.getAllEvents())) {
                        // The flag is cleared only after a successful upload, so a failed one
                        // stays pending for the next call.
                        AppSettings.setBackupPending(prefs, false);
                    }
                }
            }
        } catch (Throwable e) {
            // Every Throwable is logged and swallowed, so callers never see a failure.
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Runs even when calendarDb was never created and is still null.
            CalendarDatabase.closeHelper(calendarDb);
        }
    }
}
