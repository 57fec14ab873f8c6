/*
 * Hosts a preference screen and writes the values picked in its dialogs back to the default
 * SharedPreferences. The nested fragment opens a time or number picker for five keys and tags each
 * with a request code. The activity implements the picker listeners, matches those codes and
 * commits the chosen value. The fragment listens for preference changes while resumed. It then
 * redraws the changed summary, reschedules alarms when the notification time changes, requests an
 * application refresh for display-related keys and logs notification-setting changes. A new cycle
 * length resets both ovulation day settings to their defaults.
 */
package euso.astrosecrets.android;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.Locale;

import euso.astrosecrets.android.date.ResourceUtils;
import euso.astrosecrets.android.widget.NumberPickerFragment;
import euso.astrosecrets.android.widget.TimePickerFragment;
import net.astrosecret.woman.R;

/**
 * Activity for managing user preferences.
 */
public class UserPreferencesActivity extends BaseDrawerActivity
        implements NumberPickerFragment.OnNumberSelectedListener, TimePickerFragment.OnTimeSelectedListener {
    private static final String logTag = UserPreferencesActivity.class.getName();

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.settings_activity_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_preferences_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setTitle(getActionBarTitle());

        initDrawer();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The fragment is added on every onCreate, including after recreation; replace swaps out
        // any fragment already in the container instead of stacking a second one.
        ft.replace(R.id.preferences_content, new PreferencesFragment());
        ft.commit();
    }

    public static class PreferencesFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener,
            Preference.OnPreferenceClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The five lookups below call methods on the results directly, so each key must exist
            // in this XML or onCreate fails.
            addPreferencesFromResource(R.xml.preferences);

            Preference cycleLength = findPreference(getString(R.string.settings_key_cycle_length));
            // These click listeners replace the default editing for these keys with the custom
            // pickers opened in onPreferenceClick.
            cycleLength.setOnPreferenceClickListener(this);

            Preference periodLength = findPreference(getString(R.string.settings_key_period_length));
            periodLength.setOnPreferenceClickListener(this);

            Preference notificationTime = findPreference(
                    getString(R.string.settings_key_notification_time));
            notificationTime.setOnPreferenceClickListener(this);

            Preference ovulationEarliest = findPreference(
                    getString(R.string.settings_key_ovulation_earliest_day));
            ovulationEarliest.setOnPreferenceClickListener(this);

            Preference ovulationLatest = findPreference(
                    getString(R.string.settings_key_ovulation_latest_day));
            ovulationLatest.setOnPreferenceClickListener(this);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Summaries are filled once here from stored values. After that only changed keys are
            // redrawn, through onSharedPreferenceChanged.
            updateSummaries(sharedPref, getPreferenceScreen());
        }

        @Override
        public void onResume() {
            super.onResume();
            // Register shared preference listener.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Unregister shared preference listener.
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returning true marks the click as handled. Keys without a picker fall through to
            // false and keep their default behaviour.
            String key = preference.getKey();
            Log.d(logTag, "onPreferenceClick: " + key);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Resources resources = getResources();

            if (key.equals(resources.getString(R.string.settings_key_notification_time))) {
                // The picker opens at the currently stored time. A pick returns to onTimeSelected
                // with code 1.
                Calendar calendar = AppSettings.getNotificationTime(getActivity(), pref);

                // Open time picker for changing notification time setting.
                DialogFragment timeFragment = TimePickerFragment.newInstance(
                        1 /*REQUEST_NOTIFICATION_TIMEPICKER*/, calendar);
                timeFragment.show(getFragmentManager(), "notificationTimePicker");
                return true;

            } else if (key.equals(resources.getString(R.string.settings_key_cycle_length))) {
                int currentLength = AppSettings.getCycleLength(getActivity(), pref);
                int minLength = AppSettings.getCycleLengthMin(getActivity(), pref);
                int maxLength = AppSettings.getCycleLengthMax(getActivity(), pref);

                // Open picker for changing cycle length.
                DialogFragment cycleLengthPicker = NumberPickerFragment.newInstance(
                        2 /*REQUEST_CYCLE_LENGTH*/, minLength, maxLength, currentLength,
                        R.string.settings_cycle_length);
                // Shown with this fragment's fragment manager. Results reach the activity's
                // listener methods, not this fragment.
                cycleLengthPicker.show(getFragmentManager(), "cycleLengthPicker");

                return true;

            } else if (key.equals(resources.getString(R.string.settings_key_period_length))) {
                int currentLength = AppSettings.getPeriodLength(getActivity(), pref);
                int minLength = AppSettings.getPeriodLengthMin(getActivity(), pref);
                int maxLength = AppSettings.getPeriodLengthMax(getActivity(), pref);

                // Open picker for changing period length.
                DialogFragment periodLengthPicker = NumberPickerFragment.newInstance(
                        3 /*REQUEST_PERIOD_LENGTH*/, minLength, maxLength, currentLength,
                        R.string.settings_period_length);
                periodLengthPicker.show(getFragmentManager(), "periodLengthPicker");
                return true;

            } else if (key.equals(getString(R.string.settings_key_ovulation_earliest_day))) {
                int currentDay = AppSettings.getOvulationEarliestDay(getActivity(), pref);
                int minDay = AppSettings.getOvulationEarliestMin(getActivity(), pref);
                int maxDay = AppSettings.getOvulationEarliestMax(getActivity(), pref);

                // Open picker for changing ovulation earliest setting.
                DialogFragment ovulationPicker = NumberPickerFragment.newInstance(
                        4 /*REQUEST_OVULATION_EARLIEST*/, minDay, maxDay, currentDay,
                        R.string.settings_ovulation_earliest_day);
                ovulationPicker.show(getFragmentManager(), "ovulationEarliestPicker");
                return true;

            } else if (key.equals(getString(R.string.settings_key_ovulation_latest_day))) {
                int currentDay = AppSettings.getOvulationLatestDay(getActivity(), pref);
                int minDay = AppSettings.getOvulationLatestMin(getActivity(), pref);
                int maxDay = AppSettings.getOvulationLatestMax(getActivity(), pref);

                // Open picker for changing ovulation latest setting.
                DialogFragment ovulationPicker = NumberPickerFragment.newInstance(
                        5 /*REQUEST_OVULATION_LATEST*/, minDay, maxDay, currentDay,
                        R.string.settings_ovulation_latest_day);
                ovulationPicker.show(getFragmentManager(), "ovulationLatestPicker");
                return true;

            }
            return false;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.d(logTag, "onSharedPreferenceChanged: " + key);
            // The summary is redrawn first for any key, including one set by the pickers, so the
            // screen shows the new value before side effects run.
            updateSummary(sharedPreferences, key);

            Resources resources = getResources();

            if (key.equals(resources.getString(R.string.settings_key_notification_time))) {
                // A new notification time takes effect only after the alarm is rescheduled from
                // the stored preferences.
                AlarmScheduler.scheduleFromPreferences(getActivity(), sharedPreferences);
            }

            // Request refresh.
            if (key.equals(resources.getString(R.string.settings_key_show_fertility))
                    || key.equals(resources.getString(R.string.settings_key_show_intimacy))
                    || key.equals(resources.getString(R.string.settings_key_show_ovulation))
                    || key.equals(resources.getString(R.string.settings_key_cycle_length_average))
                    || key.equals(resources.getString(R.string.settings_key_period_length_average))) {
                ((AstroSecretsApplication) getActivity().getApplication()).requestRefresh();
            }

            // Track notification setting changes.
            if (key.equals(resources.getString(R.string.settings_key_notifications_enabled))
                    || key.equals(resources.getString(R.string.settings_key_notification_time))
                    || key.equals(resources.getString(R.string.settings_key_notification_day))
                    || key.equals(
                        resources.getString(R.string.settings_key_notifiy_astrosecret_day))
                    || key.equals(resources.getString(R.string.settings_key_notifiy_fertility))
                    || key.equals(resources.getString(R.string.settings_key_notifiy_period))) {
                // The notification time key triggers both the reschedule above and this tracking
                // event.
                AnalyticsTracker.getInstance(getActivity())
                        .logEvent("prefsNotifications");
            }
        }

        /**
         * Walks the preference tree depth first. Groups such as categories and the screen itself
         * are only traversed, and each leaf is handed to updateSummary by key. Leaves with no
         * summary branch are left unchanged.
         */
        private void updateSummaries(SharedPreferences pref, Preference p) {
            if (p != null) {
                if (p instanceof PreferenceGroup) {
                    PreferenceGroup pg = (PreferenceGroup) p;
                    for (int i = 0; i < pg.getPreferenceCount(); ++i) {
                        updateSummaries(pref, pg.getPreference(i));
                    }
                } else {
                    updateSummary(pref, p.getKey());
                }
            }
        }

        private void updateSummary(SharedPreferences pref, String key) {
            // Returns quietly for keys that are not on this screen, since
            // onSharedPreferenceChanged passes every changed key.
            Preference p = findPreference(key);
            if (p == null) {
                return;
            }
            Resources resources = getResources();

            if (key.equals(resources.getString(R.string.settings_key_notification_time))) {
                Calendar time = AppSettings.getNotificationTime(getActivity(), pref);
                java.text.DateFormat format = DateFormat.getTimeFormat(getActivity());
                // Formats the stored time with the device's 12- or 24-hour time format.
                p.setSummary(format.format(time.getTime()));
            } else if (key.equals(resources.getString(R.string.settings_key_notification_day))) {
                int day = AppSettings.getNotificationDay(getActivity(), pref);
                // The stored day number is used as an index into the notification day array to get
                // the text shown.
                String dayItem = ResourceUtils.getStringArrayItem(getActivity(), R.array.settings_notification_day_values, day);
                p.setSummary(dayItem);

            } else if (key.equals(resources.getString(R.string.settings_key_cycle_length))) {
                int cycleLength = AppSettings.getCycleLength(getActivity(), pref);
                // The stored length is inserted into a localized format string. A cycle length of
                // 28 shows as 28 with the resource's suffix.
                p.setSummary(String.format(getString(R.string.settings_cycle_length_suffix), cycleLength));

            } else if (key.equals(resources.getString(R.string.settings_key_cycle_length_average))) {
                boolean averageLength = AppSettings.isUseAverageCycleLength(getActivity(), pref);
                // Boolean settings show one of two fixed texts, not the raw value.
                p.setSummary(getString(averageLength ?
                        R.string.settings_cycle_length_average_summary :
                        R.string.settings_cycle_length_constant_summary));

            } else if (key.equals(resources.getString(R.string.settings_key_period_length))) {
                int periodLength = AppSettings.getPeriodLength(getActivity(), pref);
                p.setSummary(String.format(getString(R.string.settings_cycle_length_suffix), periodLength));

            } else if (key.equals(resources.getString(R.string.settings_key_period_length_average))) {
                boolean averageLength = AppSettings.isUseAveragePeriodLength(getActivity(), pref);
                p.setSummary(getString(averageLength ?
                        R.string.settings_period_length_average_summary :
                        R.string.settings_period_length_constant_summary));

            } else if (key.equals(resources.getString(R.string.settings_key_ovulation_earliest_day))) {
                int day = AppSettings.getOvulationEarliestDay(getActivity(), pref);
                p.setSummary(String.format(getString(R.string.settings_ovulation_day), day));

            } else if (key.equals(resources.getString(R.string.settings_key_ovulation_latest_day))) {
                int day = AppSettings.getOvulationLatestDay(getActivity(), pref);
                p.setSummary(String.format(getString(R.string.settings_ovulation_day), day));

            }
        }

    }

    @Override
    public void onTimeSelected(int requestCode, int hourOfDay, int minute) {
        if (requestCode == 1) {
            // Builds a Calendar on the current date with the picked hour and minute and the
            // seconds zeroed. Its epoch milliseconds are stored as a string, which
            // AppSettings.getNotificationTime reads back. Picking 07:30 stores today's date at
            // 07:30:00.
            Calendar calendar = Calendar.getInstance(Locale.US);
            // Set seconds to zero.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);

            String prefKey = getResources().getString(R.string.settings_key_notification_time);
            SharedPreferences.Editor prefEdit = PreferenceManager
                    .getDefaultSharedPreferences(this).edit();
            prefEdit.putString(prefKey, String.valueOf(calendar.getTimeInMillis()));
            // Committing fires onSharedPreferenceChanged in the fragment, which redraws the
            // summary and reschedules the alarm.
            prefEdit.commit();
        }
    }

    @Override
    public void onNumberSelected(int requestCode, int value) {
        // One editor is reused for every branch, and each branch commits its own change. Any code
        // other than 2 to 5 writes nothing but still requests the refresh at the end.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEdit = pref.edit();
        if (requestCode == 2) {
            String prefKey = getResources().getString(R.string.settings_key_cycle_length);
            // The old length is read before the new value is written, so the comparison below sees
            // a real change.
            int existingValue = AppSettings.getCycleLength(this, pref);
            // Lengths are stored as strings and ovulation days as ints, and each branch keeps the
            // type its key uses.
            prefEdit.putString(prefKey, String.valueOf(value));
            // The first commit comes before the defaults are computed, so any default read from
            // pref sees the new cycle length.
            prefEdit.commit();
            // Adjust ovulation markers if the cycle length changed.
            if (value != existingValue) {
                // On a cycle length change, both ovulation days are reset to their defaults rather
                // than kept, and are then committed together. Picking the same length keeps them.
                prefEdit.putInt(getString(R.string.settings_key_ovulation_earliest_day),
                        AppSettings.getDefaultOvulationEarliest(this, pref));
                prefEdit.putInt(getString(R.string.settings_key_ovulation_latest_day),
                        AppSettings.getDefaultOvulationLatest(this, pref));
                prefEdit.commit();
            }

        } else if (requestCode == 3) {
            String prefKey = getResources().getString(R.string.settings_key_period_length);
            prefEdit.putString(prefKey, String.valueOf(value));
            prefEdit.commit();

        } else if (requestCode == 4) {
            String prefKey = getResources().getString(R.string.settings_key_ovulation_earliest_day);
            prefEdit.putInt(prefKey, value);
            prefEdit.commit();

        } else if (requestCode == 5) {
            String prefKey = getResources().getString(R.string.settings_key_ovulation_latest_day);
            prefEdit.putInt(prefKey, value);
            prefEdit.commit();
        }

        ((AstroSecretsApplication) getApplication()).requestRefresh();
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return false;
    }
}
