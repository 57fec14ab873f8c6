package euso.astrosecrets.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import euso.astrosecrets.android.calendar.CalendarDatabase;
import euso.astrosecrets.android.calendar.CycleCalendarFactory;
import euso.astrosecrets.android.calendar.CycleTracker;
import euso.astrosecrets.android.calendar.DayInfo;
import euso.astrosecrets.android.calendar.PeriodRecord;
import euso.astrosecrets.android.date.DateHelper;
import hirondelle.date4j.DateTime;

/**
 * The daily alarm: posts the reminders for the day the notification day setting looks ahead to.
 * After a reboot it only sets the alarm again.
 */
public class AstroSecretsAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = AstroSecretsAlarmReceiver.class.getName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmScheduler.scheduleFromDefaultPreferences(context);
            return;
        }

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!AppSettings.isNotificationsEnabled(context, pref)) {
            return;
        }

        // The access check may wait for the products to load, so the work runs off the UI thread.
        final PendingResult result = goAsync();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    showReminders(context, pref);
                } finally {
                    result.finish();
                }
            }
        });
    }

    private void showReminders(Context context, SharedPreferences pref) {
        int day = AppSettings.getNotificationDay(context, pref);
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.add(Calendar.DAY_OF_MONTH, day);
        String targetKey = DateHelper.formatDate(calendar.getTime());
        DateTime target = DateHelper.parseDayStart(targetKey);
        Log.d(TAG, "onReceive: target " + targetKey + ", day " + day);

        NotificationHelper notifications = new NotificationHelper();
        CalendarDatabase database = null;
        try {
            database = new CalendarDatabase(context);
            // The month range the calendar page uses, so its cached service data is found.
            CycleTracker tracker = CycleCalendarFactory.createForMonth(
                    context, target.getMonth(), target.getYear(), database);

            if (AppSettings.isNotifyAstroSecretDay(context, pref)
                    && AstroSecretsApplication.hasAccess(context, false)) {
                Purchase product = ((AstroSecretsApplication) context.getApplicationContext())
                        .getBillingManager().getSelectedProduct();
                Map<String, DayInfo> events = CycleCalendarFactory.loadEvents(
                        context, tracker, false, database, product);
                if (events != null && events.containsKey(targetKey)) {
                    notifications.showAstroSecretNotification(context, day);
                }
            }

            PeriodRecord period = tracker.findPeriod(target);
            if (period != null) {
                if (AppSettings.isNotifyPeriod(context, pref) && period.getStart().isSameDayAs(target)) {
                    notifications.showPeriodNotification(context, day);
                }
                if (AppSettings.isNotifyFertility(context, pref) && period.isFertileStart(target)) {
                    notifications.showFertilityNotification(context, day);
                }
                if (AppSettings.isNotifyOvulation(context, pref) && period.isOvulationDate(target)) {
                    notifications.showOvulationNotification(context, day);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            CalendarDatabase.closeHelper(database);
        }
    }
}
