/*
 * Works the settings screen through its UI. openSettings seeds a profile, launches the main
 * activity, clicks the drawer row listed as "2" and builds the activity that click requested. tap
 * clicks a preference's row in the fragment's list and returns any DialogFragment dialog that is
 * then showing. pick sets the number picker and presses OK. The tests then check stored values,
 * summaries, picker bounds, the next alarm and the application's refresh request.
 */
package euso.astrosecrets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;

import net.astrosecret.woman.R;

/**
 * The settings screen from the drawer, its summaries, the number and time pickers, and the
 * refresh and alarm its changes cause.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** From the launcher with a stored profile, the drawer's Settings item. */
    private static UserPreferencesActivity openSettings() {
        // The three keys are written before the launcher is built, so its setup sees them.
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("settings_birth_place", "London").putInt("settings_birth_place_id", 1)
                .putString("profile_created_date", LocalDate.now().toString()).commit();
        AstroSecretsActivity main = Robolectric.buildActivity(AstroSecretsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ListView drawer = main.findViewById(R.id.menu_drawer_list);
        // The row is found by its "2" entry in drawer_list_ids rather than by a fixed index. If
        // the entry is missing, indexOf gives -1 and getView fails.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.drawer_list_ids)).indexOf("2");
        // The click only records the started intent under Robolectric; startNext builds that
        // activity.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        return TestSupport.startNext(main, UserPreferencesActivity.class);
    }

    /**
     * Assumes preferences_content holds a PreferencesFragment; the cast throws otherwise.
     */
    private static UserPreferencesActivity.PreferencesFragment fragment(UserPreferencesActivity activity) {
        return (UserPreferencesActivity.PreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.preferences_content);
    }

    private static Preference pref(UserPreferencesActivity activity, int keyId) {
        return fragment(activity).findPreference(activity.getString(keyId));
    }

    /** Taps the preference's row in the list, as a user would; gives the dialog it opens, if any. */
    private static Dialog tap(UserPreferencesActivity activity, int keyId) {
        // Rows are matched by identity against adapter items. With no match, nothing is clicked,
        // and the method returns null or a dialog that was already open.
        Preference preference = pref(activity, keyId);
        ListView list = fragment(activity).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first showing DialogFragment dialog in fragment manager order. A checkbox
        // row opens none, so the method returns null after the toggle has already been applied.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog();
            }
        }
        return null;
    }

    /** Picks the number in the open number picker and presses OK. */
    private static NumberPicker pick(Dialog dialog, int number) {
        NumberPicker picker = dialog.findViewById(R.id.number_picker);
        // Setting the value in code fires no change listener; the choice is read when OK is
        // pressed. The picker is returned so callers can check the bounds it was given.
        picker.setValue(number);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the OK handler's storing and summary update before callers read them.
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /**
     * Null when the preference has no summary.
     */
    private static String summary(UserPreferencesActivity activity, int keyId) {
        CharSequence summary = pref(activity, keyId).getSummary();
        return summary != null ? summary.toString() : null;
    }

    @Test
    public void drawerOpensSettingsWhosePickersStoreValues() {
        Context app = RuntimeEnvironment.getApplication();
        // Forces the 24-hour format, so the time summaries read "09:00" and "21:30".
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        UserPreferencesActivity activity = openSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // These are the defaults, before any change.
        assertEquals("28 days", summary(activity, R.string.settings_key_cycle_length));
        assertEquals("5 days", summary(activity, R.string.settings_key_period_length));
        assertEquals(activity.getString(R.string.settings_cycle_length_constant_summary),
                summary(activity, R.string.settings_key_cycle_length_average));
        assertEquals(activity.getString(R.string.settings_period_length_constant_summary),
                summary(activity, R.string.settings_key_period_length_average));
        assertEquals("Day 8", summary(activity, R.string.settings_key_ovulation_earliest_day));
        assertEquals("Day 17", summary(activity, R.string.settings_key_ovulation_latest_day));
        assertEquals("09:00", summary(activity, R.string.settings_key_notification_time));
        assertEquals("1 day before", summary(activity, R.string.settings_key_notification_day));
        // All eight switches are on by default.
        for (int key : new int[]{R.string.settings_key_show_fertility, R.string.settings_key_show_ovulation,
                R.string.settings_key_show_intimacy, R.string.settings_key_notifications_enabled,
                R.string.settings_key_notifiy_astrosecret_day, R.string.settings_key_notifiy_period,
                R.string.settings_key_notifiy_fertility, R.string.settings_key_notifiy_ovulation}) {
            assertTrue(((CheckBoxPreference) pref(activity, key)).isChecked());
        }

        // Period length: the picker is bounded by the settings' min and max, OK stores the value.
        NumberPicker picker = pick(tap(activity, R.string.settings_key_period_length), 7);
        assertEquals(2, picker.getMinValue());
        assertEquals(10, picker.getMaxValue());
        assertEquals("7", prefs.getString(activity.getString(R.string.settings_key_period_length), null));
        assertEquals("7 days", summary(activity, R.string.settings_key_period_length));

        // Ovulation latest: bounded by the earliest day and the cycle length.
        picker = pick(tap(activity, R.string.settings_key_ovulation_latest_day), 20);
        assertEquals(9, picker.getMinValue());
        assertEquals(23, picker.getMaxValue());
        assertEquals(20, prefs.getInt(activity.getString(R.string.settings_key_ovulation_latest_day), 0));
        assertEquals("Day 20", summary(activity, R.string.settings_key_ovulation_latest_day));

        // Notification time: OK stores it, the summary follows the device's 24-hour format and
        // the daily alarm moves to it.
        TimePickerDialog timeDialog = (TimePickerDialog) tap(activity, R.string.settings_key_notification_time);
        // updateTime alone stores nothing; the positive button commits the time and reschedules
        // the alarm.
        timeDialog.updateTime(21, 30);
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("21:30", summary(activity, R.string.settings_key_notification_time));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only the hour and minute are checked, in the default zone, because the alarm's date
        // depends on the current time of day.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.getNextScheduledAlarm().triggerAtTime);
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // A switch that changes the calendar asks it to refresh; a reminder switch does not.
        AstroSecretsApplication application = (AstroSecretsApplication) activity.getApplication();
        // The result is ignored. This call takes any request left by the changes above, so the
        // next checks start clear.
        application.takeRefreshRequest();
        // Tapping a checkbox row toggles it without a dialog. This reminder switch must not
        // request a refresh.
        tap(activity, R.string.settings_key_notifiy_period);
        assertFalse(application.takeRefreshRequest());
        tap(activity, R.string.settings_key_show_fertility);
        // The default of true means a false result shows the value was stored as off.
        assertFalse(prefs.getBoolean(activity.getString(R.string.settings_key_show_fertility), true));
        assertTrue(application.takeRefreshRequest());
    }

    @Test
    public void newCycleLengthResetsTheOvulationDays() {
        UserPreferencesActivity activity = openSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String earliest = activity.getString(R.string.settings_key_ovulation_earliest_day);
        String latest = activity.getString(R.string.settings_key_ovulation_latest_day);

        // With the defaults, the earliest day is bounded 5 to 16, and 16 is one below the default
        // latest day 17.
        NumberPicker picker = pick(tap(activity, R.string.settings_key_ovulation_earliest_day), 10);
        assertEquals(5, picker.getMinValue());
        assertEquals(16, picker.getMaxValue());
        // The same length again keeps the chosen day.
        pick(tap(activity, R.string.settings_key_cycle_length), 28);
        // Picking the current length, 28, leaves the chosen earliest day 10 in place.
        assertEquals(10, prefs.getInt(earliest, 0));

        // A new length of 32 resets both ovulation days, overriding the chosen 10. They move by
        // the same 4 days as the length: 8 becomes 12 and 17 becomes 21.
        picker = pick(tap(activity, R.string.settings_key_cycle_length), 32);
        assertEquals(20, picker.getMinValue());
        assertEquals(45, picker.getMaxValue());
        assertEquals("32 days", summary(activity, R.string.settings_key_cycle_length));
        assertEquals(12, prefs.getInt(earliest, 0));
        assertEquals(21, prefs.getInt(latest, 0));
        assertEquals("Day 12", summary(activity, R.string.settings_key_ovulation_earliest_day));
        assertEquals("Day 21", summary(activity, R.string.settings_key_ovulation_latest_day));
    }
}
