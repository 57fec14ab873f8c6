package euso.astrosecrets.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import euso.astrosecrets.android.calendar.City;
import euso.astrosecrets.android.calendar.Profile;
import euso.astrosecrets.android.date.DateHelper;
import net.astrosecret.woman.R;

/**
 * Typed access to the app's default shared preferences. Lengths are stored as strings, ovulation
 * days as ints, the notification time as a string of epoch millis and the notification day as a
 * string "0".."3".
 */
public final class AppSettings {
    private static final String KEY_PROFILE_CREATED_DATE = "profile_created_date";
    private static final String KEY_BIRTH_DATE_TIME = "settings_birth_date_time";
    private static final String KEY_BIRTH_TIME_UNKNOWN = "settings_birth_time_unknown";
    private static final String KEY_BIRTH_PLACE = "settings_birth_place";
    private static final String KEY_BIRTH_PLACE_ID = "settings_birth_place_id";
    private static final String KEY_LOCATION = "settings_location";
    private static final String KEY_LOCATION_ID = "settings_location_id";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_USER_KEY = "user_key";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_BACKUP_PENDING = "backup_pending";
    private static final String KEY_REFRESH_NEEDED = "refresh_needed";

    private static final int CYCLE_LENGTH_DEFAULT = 28;
    private static final int CYCLE_LENGTH_MIN = 20;
    private static final int CYCLE_LENGTH_MAX = 45;
    private static final int PERIOD_LENGTH_DEFAULT = 5;
    private static final int PERIOD_LENGTH_MIN = 2;
    private static final int PERIOD_LENGTH_MAX = 10;
    private static final int OVULATION_EARLIEST_MIN = 5;
    private static final int NOTIFICATION_DAY_DEFAULT = 1;

    private AppSettings() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static boolean getFlag(Context context, SharedPreferences pref, int keyId, boolean defaultValue) {
        return pref.getBoolean(context.getString(keyId), defaultValue);
    }

    // profile

    /**
     * Throws IllegalArgumentException for a null profile.
     */
    public static void saveProfile(Context context, Profile profile) {
        if (profile == null) {
            throw new IllegalArgumentException("No profile to save");
        }
        Date birthDate = DateHelper.parseDate("yyyy-MM-dd HH:mm:ss", profile.birthDate + " "
                + (profile.birthTime != null ? profile.birthTime : "00:00:00"));
        saveProfileData(context, profile.createdDate, birthDate, birthDate != null && !profile.birthTimeSpecified,
                profile.birthCity, profile.currentCity);
    }

    /**
     * A null createdDate keeps the stored one; a null birth date or city removes the stored one.
     * The created date is stored as its day ("yyyy-MM-dd"), which BillingManager reads.
     */
    public static void saveProfileData(Context context, String createdDate, Date birthDate,
                                       boolean unknownTime, City birthPlace, City location) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (createdDate != null) {
            editor.putString(KEY_PROFILE_CREATED_DATE, DateHelper.truncate(createdDate, 10));
        }
        if (birthDate != null) {
            editor.putString(KEY_BIRTH_DATE_TIME, DateHelper.getDateTimeFormat().format(birthDate));
        } else {
            editor.remove(KEY_BIRTH_DATE_TIME);
        }
        editor.putBoolean(KEY_BIRTH_TIME_UNKNOWN, unknownTime);
        putCity(editor, KEY_BIRTH_PLACE, KEY_BIRTH_PLACE_ID, birthPlace);
        putCity(editor, KEY_LOCATION, KEY_LOCATION_ID, location);
        editor.commit();
    }

    private static void putCity(SharedPreferences.Editor editor, String nameKey, String idKey, City city) {
        if (city != null) {
            editor.putString(nameKey, city.cityName);
            editor.putInt(idKey, city.cityId);
        } else {
            editor.remove(nameKey);
            editor.remove(idKey);
        }
    }

    /**
     * True when a birth place is stored.
     */
    public static boolean hasProfile(Context context) {
        String birthPlace = getPreferences(context).getString(KEY_BIRTH_PLACE, null);
        return birthPlace != null && birthPlace.length() != 0;
    }

    // service account

    public static String getAuthToken(Context context) {
        return getPreferences(context).getString(KEY_AUTH_TOKEN, null);
    }

    public static void setAuthToken(Context context, String token) {
        getPreferences(context).edit().putString(KEY_AUTH_TOKEN, token).commit();
    }

    /**
     * A random key made on first use and kept.
     */
    public static synchronized String getUserKey(Context context) {
        SharedPreferences pref = getPreferences(context);
        String userKey = pref.getString(KEY_USER_KEY, null);
        if (userKey == null) {
            userKey = UUID.randomUUID().toString();
            pref.edit().putString(KEY_USER_KEY, userKey).commit();
        }
        return userKey;
    }

    /**
     * A random id for the analytics service, made on first use and kept apart from the user key.
     */
    public static synchronized String getUserId(Context context) {
        SharedPreferences pref = getPreferences(context);
        String userId = pref.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            pref.edit().putString(KEY_USER_ID, userId).commit();
        }
        return userId;
    }

    public static boolean isRefreshNeeded(Context context) {
        return getPreferences(context).getBoolean(KEY_REFRESH_NEEDED, true);
    }

    public static void setRefreshNeeded(Context context, boolean refreshNeeded) {
        getPreferences(context).edit().putBoolean(KEY_REFRESH_NEEDED, refreshNeeded).commit();
    }

    public static boolean isBackupPending(SharedPreferences pref) {
        return pref.getBoolean(KEY_BACKUP_PENDING, false);
    }

    public static void setBackupPending(SharedPreferences pref, boolean pending) {
        pref.edit().putBoolean(KEY_BACKUP_PENDING, pending).commit();
    }

    // calendar view

    public static int getStartDay(Context context) {
        return Calendar.SUNDAY;
    }

    public static boolean isShowSurrounding(Context context) {
        return true;
    }

    public static boolean isFertilityShown(Context context) {
        return getFlag(context, getPreferences(context), R.string.settings_key_show_fertility, true);
    }

    public static boolean isOvulationShown(Context context) {
        return getFlag(context, getPreferences(context), R.string.settings_key_show_ovulation, true);
    }

    public static boolean isIntimacyShown(Context context) {
        return getFlag(context, getPreferences(context), R.string.settings_key_show_intimacy, true);
    }

    // cycle

    public static int getCycleLength(Context context, SharedPreferences pref) {
        return parseInt(pref.getString(context.getString(R.string.settings_key_cycle_length), null),
                CYCLE_LENGTH_DEFAULT);
    }

    public static int getCycleLengthMin(Context context, SharedPreferences pref) {
        return CYCLE_LENGTH_MIN;
    }

    public static int getCycleLengthMax(Context context, SharedPreferences pref) {
        return CYCLE_LENGTH_MAX;
    }

    public static boolean isUseAverageCycleLength(Context context, SharedPreferences pref) {
        return getFlag(context, pref, R.string.settings_key_cycle_length_average, false);
    }

    public static int getPeriodLength(Context context, SharedPreferences pref) {
        return parseInt(pref.getString(context.getString(R.string.settings_key_period_length), null),
                PERIOD_LENGTH_DEFAULT);
    }

    public static int getPeriodLengthMin(Context context, SharedPreferences pref) {
        return PERIOD_LENGTH_MIN;
    }

    public static int getPeriodLengthMax(Context context, SharedPreferences pref) {
        return PERIOD_LENGTH_MAX;
    }

    public static boolean isUseAveragePeriodLength(Context context, SharedPreferences pref) {
        return getFlag(context, pref, R.string.settings_key_period_length_average, false);
    }

    // ovulation days, e.g. 8 and 17 for a 28-day cycle

    public static int getDefaultOvulationEarliest(Context context, SharedPreferences pref) {
        return Math.max(OVULATION_EARLIEST_MIN, getCycleLength(context, pref) - 20);
    }

    public static int getDefaultOvulationLatest(Context context, SharedPreferences pref) {
        return getCycleLength(context, pref) - 11;
    }

    public static int getOvulationEarliestDay(Context context, SharedPreferences pref) {
        return pref.getInt(context.getString(R.string.settings_key_ovulation_earliest_day),
                getDefaultOvulationEarliest(context, pref));
    }

    public static int getOvulationEarliestMin(Context context, SharedPreferences pref) {
        return OVULATION_EARLIEST_MIN;
    }

    public static int getOvulationEarliestMax(Context context, SharedPreferences pref) {
        return getOvulationLatestDay(context, pref) - 1;
    }

    public static int getOvulationLatestDay(Context context, SharedPreferences pref) {
        return pref.getInt(context.getString(R.string.settings_key_ovulation_latest_day),
                getDefaultOvulationLatest(context, pref));
    }

    public static int getOvulationLatestMin(Context context, SharedPreferences pref) {
        return getOvulationEarliestDay(context, pref) + 1;
    }

    public static int getOvulationLatestMax(Context context, SharedPreferences pref) {
        return getCycleLength(context, pref) - 5;
    }

    // notifications

    public static boolean isNotificationsEnabled(Context context, SharedPreferences pref) {
        return getFlag(context, pref, R.string.settings_key_notifications_enabled, true);
    }

    /**
     * The stored time, or 09:00 today when none is stored.
     */
    public static Calendar getNotificationTime(Context context, SharedPreferences pref) {
        Calendar time = Calendar.getInstance(Locale.US);
        String value = pref.getString(context.getString(R.string.settings_key_notification_time), null);
        try {
            time.setTimeInMillis(Long.parseLong(value));
        } catch (NumberFormatException e) {
            time.set(Calendar.HOUR_OF_DAY, 9);
            time.set(Calendar.MINUTE, 0);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
        }
        return time;
    }

    /**
     * Days ahead to notify (0..3), an index into settings_notification_day_values.
     */
    public static int getNotificationDay(Context context, SharedPreferences pref) {
        return parseInt(pref.getString(context.getString(R.string.settings_key_notification_day), null),
                NOTIFICATION_DAY_DEFAULT);
    }

    public static boolean isNotifyAstroSecretDay(Context context, SharedPreferences pref) {
        return getFlag(context, pref, R.string.settings_key_notifiy_astrosecret_day, true);
    }

    public static boolean isNotifyPeriod(Context context, SharedPreferences pref) {
        return getFlag(context, pref, R.string.settings_key_notifiy_period, true);
    }

    public static boolean isNotifyFertility(Context context, SharedPreferences pref) {
        return getFlag(context, pref, R.string.settings_key_notifiy_fertility, true);
    }

    public static boolean isNotifyOvulation(Context context, SharedPreferences pref) {
        return getFlag(context, pref, R.string.settings_key_notifiy_ovulation, true);
    }
}
