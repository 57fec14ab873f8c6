/*
 * Schedules a daily repeating alarm that broadcasts to AstroSecretsAlarmReceiver at the
 * notification time read from preferences, and clears notifications already posted. Both schedule
 * methods lead into setAlarm, which builds the next trigger time from only the hour and minute of
 * the calendar it is given.
 */
package euso.astrosecrets.android;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

public class AlarmScheduler {
    private static final String TAG = AlarmScheduler.class.getName();

    //schedule the daily notification alarm
    public static void scheduleFromDefaultPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        scheduleFromPreferences(context, preferences);
    }

    //schedule the daily notification alarm
    public static void scheduleFromPreferences(Context context, SharedPreferences preferences) {
        Calendar time = AppSettings.getNotificationTime(context, preferences);
        setAlarm(context, time);
    }

    public static void setAlarm(Context context, Calendar time) {
        Log.d(TAG, "setAlarm: input: " + time.getTime());

        // Starts from the current instant, so the date part is today and the day, month and year
        // of the input are ignored.
        Calendar alarmCal = Calendar.getInstance(Locale.US);

        alarmCal.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        alarmCal.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        // Seconds and milliseconds are zeroed so the alarm lands at the start of the minute.
        alarmCal.set(Calendar.SECOND, 0);
        alarmCal.set(Calendar.MILLISECOND, 0);

        // Example: at 21:00 a time of 08:30 gives today 08:30, which has passed, so the first
        // trigger becomes tomorrow 08:30, while a time of 22:15 stays today.
        if (alarmCal.getTimeInMillis() < System.currentTimeMillis()) {
            //current time is over than the time in day
            //so postpone the first notification to tomorrow
            alarmCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The fixed request code 2001 with the same receiver intent yields the same PendingIntent
        // on each call, so AlarmManager replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                2001,
                new Intent(context, AstroSecretsAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        Log.d(TAG, "setAlarm: adjusted: " + alarmCal.getTime());

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires on wall-clock time even while the device sleeps, then repeats every
        // INTERVAL_DAY from that first trigger.
        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                alarmCal.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                pendingIntent);
    }

    /**
     * Removes only notifications the app has already shown; the scheduled alarm stays in place.
     */
    public static void cancelNotifications(Context context) {
        Log.d(TAG, "Canceling all notifications");
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

}
