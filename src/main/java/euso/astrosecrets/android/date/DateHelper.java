/*
 * Static helpers that turn dates into strings and back with fixed US-locale patterns, build date4j
 * DateTime values, format long dates from resource strings, hex-encode bytes and truncate text.
 * Each format getter builds a new SimpleDateFormat on every call.
 */
package euso.astrosecrets.android.date;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import hirondelle.date4j.DateTime;
import net.astrosecret.woman.R;

public class DateHelper {
    public static DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public static DateFormat getTimeFormat() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US);
    }

    public static DateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    public static String formatDate(Date date) {
        return getDateFormat().format(date);
    }

    public static String formatTime(Date time) {
        return getTimeFormat().format(time);
    }

    /**
     * Returns null for a null string and for any parse failure.
     */
    public static Date parseDate(String format, String date) {
        Date parsedDate = null;
        if (date != null) {
            try {
                parsedDate = new SimpleDateFormat(format, Locale.US).parse(date);
            } catch (Exception e) {
                parsedDate = null;
            }
        }
        return parsedDate;
    }

    /**
     * Appends midnight to a date-only string before handing it to DateTime.
     */
    public static DateTime parseDayStart(String date) {
        // Expects a date-only string such as YYYY-MM-DD, which then carries a zero time down to
        // nanoseconds.
        return new DateTime(date + " 00:00:00.000000000");
    }

    /**
     * Formats with the locale and pattern taken from string resources. Any failure falls back to
     * DateUtils, which shows date and year for a one-instant range through a Formatter with the ru
     * locale.
     */
    public static String formatLongDate(Context context, long date) {
        try {
            Locale currentLocale = new Locale(context.getString(R.string.locale_lang));
            return String.format(currentLocale, context.getString(R.string.format_month_day_year), new Date(date));
        } catch (Exception e) {
            // fall back to the platform's date formatting
            StringBuilder stringBuilder = new StringBuilder(0);
            Formatter formatter = new Formatter(stringBuilder, new Locale("ru"));
            return DateUtils.formatDateRange(context, formatter, date, date,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toString();
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            // toHexString sign-extends negative bytes, so -1 gives ffffffff and only the last two
            // characters are kept. One-digit results, such as a for 10, get a leading zero.
            String h = Integer.toHexString(bytes[i]);
            if (h.length() == 1) {
                hex.append("0" + h);
            } else {
                hex.append(h.substring(h.length() - 2));
            }
        }
        return hex.toString();
    }

    /**
     * Null passes through unchanged; longer text is cut to its first maxLength characters.
     */
    public static String truncate(String text, int maxLength) {
        if (text != null && text.length() > maxLength) {
            return text.substring(0, maxLength);
        } else {
            return text;
        }
    }
}
