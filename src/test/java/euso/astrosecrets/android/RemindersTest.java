/*
 * Drives the reminder path under Robolectric. Each test first seeds the default preferences and
 * one calendar event through store. It then reads the one repeating alarm that was scheduled,
 * sends that alarm's PendingIntent and waits for the receiver to finish. Finally it reads which of
 * four notification ids were posted, with their texts. All relative dates come from TODAY, which
 * is fixed once. The first test also starts the profile server and stores a month of service data
 * before the alarm fires.
 */
package euso.astrosecrets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import euso.astrosecrets.android.calendar.CalendarDatabase;
import euso.astrosecrets.android.calendar.CalendarEvent;
import euso.astrosecrets.android.calendar.City;
import euso.astrosecrets.android.calendar.CycleCalendarFactory;
import euso.astrosecrets.android.calendar.CycleTracker;
import euso.astrosecrets.android.calendar.DateRange;
import euso.astrosecrets.android.calendar.Profile;
import euso.astrosecrets.android.calendar.ProfileApi;

/**
 * The daily alarm set at the Application's start, fired as the system would, and the
 * reminders its receiver posts from the stored settings, cycle and service data.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * Captured once at class load, so store, nextAt and the expected reminders all count from the
     * same date. nextAt still compares against the live clock.
     */
    private static final LocalDate TODAY = LocalDate.now();

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A stored profile in its free week, the recorded period start and the given settings. */
    private static void store(LocalDate periodStart, Object... settings) {
        // The birth place and a profile_created_date of TODAY are always written first. Settings
        // pairs are put on the same editor afterwards, so a pair with one of these keys overrides
        // it.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("settings_birth_place", "London").putInt("settings_birth_place_id", 1)
                .putString("profile_created_date", TODAY.toString());
        // settings is read as key/value pairs, so an odd-length array throws
        // ArrayIndexOutOfBoundsException. The value's runtime type picks the setter:
        // ("settings_cycle_length", "30") is stored as a string, while
        // ("settings_ovulation_earliest_day", 10) is stored as an int. A value of any other type
        // hits the String cast and throws ClassCastException.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Integer) {
                editor.putInt((String) settings[i], (Integer) settings[i + 1]);
            } else if (settings[i + 1] instanceof Boolean) {
                editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            } else {
                editor.putString((String) settings[i], (String) settings[i + 1]);
            }
        }
        // commit writes synchronously, so the values are on disk before any alarm is fired.
        editor.commit();
        // A single event of type 1 on periodStart. The tests' own comments count cycle days from
        // this date.
        CalendarEvent start = new CalendarEvent();
        start.eventType = 1;
        start.eventDate = CalendarDatabase.dateToInt(periodStart.toString());
        // This instance is closed once the write is done; later reads open their own
        // CalendarDatabase.
        CalendarDatabase database = new CalendarDatabase(app());
        database.updateCalendarEvents(Collections.singletonList(start));
        database.close();
    }

    /** The daily alarm the Application's start scheduled. */
    private static ShadowAlarmManager.ScheduledAlarm alarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Requiring exactly one alarm makes the test fail if a reschedule, such as the boot case,
        // adds a second alarm instead of replacing the first.
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.getScheduledAlarms().get(0);
    }

    /** Fires the scheduled alarm's broadcast and waits until its receiver is done. */
    private static TreeMap<Integer, String> fire() throws Exception {
        // Sending the operation delivers the broadcast the way the alarm going off would. Idling
        // the main looper then runs the receiver's onReceive.
        PendingIntent operation = alarm().operation;
        operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // For each registered AstroSecretsAlarmReceiver, this blocks up to 20 seconds on the
        // future of its original PendingResult, which completes when the receiver finishes. A
        // timeout throws out of fire and fails the test.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof AstroSecretsAlarmReceiver) {
                shadowOf(shadowOf(wrapper.broadcastReceiver).getOriginalPendingResult()).getFuture()
                        .get(20, TimeUnit.SECONDS);
            }
        }
        // A second idle runs anything the receiver's finished work posted to the main thread,
        // before notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        return posted();
    }

    /** The posted reminders by id, with their texts. */
    private static TreeMap<Integer, String> posted() {
        TreeMap<Integer, String> texts = new TreeMap<>();
        ShadowNotificationManager manager = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // Only these four ids are polled. Going by the expectations below, 1111 is the favourable
        // day, 2222 the period, 3333 the fertile days and 4444 ovulation. An empty map means none
        // was posted.
        for (int id : new int[]{1111, 2222, 3333, 4444}) {
            Notification notification = manager.getNotification(id);
            if (notification != null) {
                // EXTRA_TEXT is expected to be set; a posted notification without body text would
                // throw NullPointerException here.
                texts.put(id, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        }
        return texts;
    }

    /**
     * Next occurrence of time in the system zone, as epoch millis: today if it is not yet past,
     * otherwise tomorrow. At 10:00, nextAt(09:00) gives tomorrow 09:00.
     */
    private static long nextAt(LocalTime time) {
        LocalDateTime at = LocalDateTime.of(TODAY, time);
        if (at.isBefore(LocalDateTime.now())) {
            at = at.plusDays(1);
        }
        return at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void dailyAlarmPostsTheDueRemindersAndTheirTapClearsThem() throws Exception {
        // Tomorrow (the default: one day ahead) is the first fertile day of the recorded cycle
        // and a favourable day of the saved birth date (every 9th day from it).
        LocalDate tomorrow = TODAY.plusDays(1);
        // The profile server is started before the ProfileApi calls below.
        TestSupport.server();
        Profile profile = new Profile();
        // Going back 9 × 1200 days keeps tomorrow an exact multiple of 9 days from the birth date,
        // which is the favourable-day rule stated above.
        profile.birthDate = tomorrow.minusDays(9 * 1200).toString();
        profile.birthTime = "12:00:00";
        profile.birthTimeSpecified = true;
        profile.birthCity = new City(1, "London");
        profile.currentCity = profile.birthCity;
        assertTrue(ProfileApi.saveProfile(app(), profile));
        // A period start 7 days before tomorrow makes tomorrow cycle day 8, counting the start as
        // day 1. Day 8 is the default earliest ovulation day shown in the settings summaries.
        store(tomorrow.minusDays(7));
        // A prior session's calendar page stored that month's service data, as MonthInfoLoader does.
        CalendarDatabase database = new CalendarDatabase(app());
        // The month tracker's date range and predictions for tomorrow's month go to
        // calculateCycles with true. The data it computes is then in the database when the
        // receiver runs.
        CycleTracker month = CycleCalendarFactory.createForMonth(app(), tomorrow.getMonthValue(), tomorrow.getYear(), database);
        ProfileApi.calculateCycles(app(), new DateRange(month.getMinDate(), month.getMaxDate()),
                month.getPredictions(), true, database);
        database.close();

        // The alarm is checked before firing. It must be RTC_WAKEUP, repeat daily, and first go
        // off at 09:00: today if that time is still ahead, otherwise tomorrow.
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(nextAt(LocalTime.of(9, 0)), alarm.triggerAtTime);

        // Only 1111 and 3333 are expected. The period (2222) and ovulation (4444) reminders must
        // not appear for this date.
        TreeMap<Integer, String> expected = new TreeMap<>();
        expected.put(1111, "Tomorrow is a favourable day.");
        expected.put(3333, "Your fertile days start tomorrow.");
        assertEquals(expected, fire());

        Notification reminder = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(3333);
        // The tap intent must carry closeAllNotifications. Launching AstroSecretsActivity with it
        // must clear both reminders, so posted() comes back empty.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("closeAllNotifications", false));
        Robolectric.buildActivity(AstroSecretsActivity.class, tap).setup();
        assertEquals(Collections.emptyMap(), posted());
    }

    @Test
    public void notificationsOffPostNothingAndRebootSetsTheAlarmAgain() throws Exception {
        // Tomorrow starts the next predicted period.
        store(TODAY.plusDays(1).minusDays(28), "settings_notifications_enabled", false);
        // Tomorrow is due, being 28 days after the start (the default cycle length), yet with
        // notifications off fire returns an empty map.
        assertEquals(Collections.emptyMap(), fire());

        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("settings_notifications_enabled", true).commit();
        // Firing again reuses the same alarm's PendingIntent; only the re-enabled switch differs,
        // and the period reminder appears.
        assertEquals(Collections.singletonMap(2222, "Your period is expected tomorrow."), fire());

        // After a reboot the alarm is set from the stored time, tomorrow when it has passed today.
        LocalTime passed = LocalTime.now().isBefore(LocalTime.of(0, 5)) ? LocalTime.MIDNIGHT
                : LocalTime.now().minusMinutes(5).withSecond(0).withNano(0);
        // The notification time is stored as epoch millis in a string. passed is five minutes ago,
        // or midnight during the first five minutes of the day, so it stays on TODAY and is
        // already past. That makes nextAt(passed) fall tomorrow.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("settings_notification_time",
                String.valueOf(LocalDateTime.of(TODAY, passed).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()))
                .commit();
        // BOOT_COMPLETED is sent explicitly to the receiver class. alarm() then still requires
        // exactly one alarm, now at the stored time.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), AstroSecretsAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(nextAt(passed), alarm().triggerAtTime);
    }

    @Test
    public void ovulationFollowsTheStoredDaysAndItsSwitchAndOtherDaysHaveNothingDue() throws Exception {
        // Stored ovulation days 10 to 12 put ovulation on cycle day 11, two days ahead.
        store(TODAY.minusDays(8), "settings_cycle_length", "30", "settings_ovulation_earliest_day", 10,
                "settings_ovulation_latest_day", 12, "settings_notification_day", "2");
        // The start 8 days ago makes today cycle day 9, so cycle day 11 is 2 days ahead and
        // matches notification_day "2". Only the ovulation reminder is posted.
        assertEquals(Collections.singletonMap(4444, "Ovulation is expected in 2 days."), fire());
        // Clears the posted reminder. Without this, posted() would still find 4444 and the next
        // empty result could not show that nothing new was posted.
        AlarmScheduler.cancelNotifications(app());

        // Only the ovulation switch goes off. Ovulation was the only reminder due, so nothing is
        // posted.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("settings_notifiy_ovulation", false).commit();
        assertEquals(Collections.emptyMap(), fire());

        // Three days ahead is a fertile day with nothing to remind of.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("settings_notifiy_ovulation", true).putString("settings_notification_day", "3").commit();
        // Three days ahead is cycle day 12: a fertile day, but not a first fertile day, an
        // ovulation day or a period day, so the result is empty.
        assertEquals(Collections.emptyMap(), fire());
    }
}
