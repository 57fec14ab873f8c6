/*
 * Builds CycleTrackers for a calendar range and turns day prediction lists from ProfileApi into
 * maps keyed by date. createForRange reads cycle settings from preferences. When average lengths
 * are enabled, it first runs a preliminary tracker over the six months before the last period
 * start to derive those averages, then loads the final tracker for the requested range. loadYear
 * and loadEvents fetch day data and pass it through indexByDate.
 */
package euso.astrosecrets.android.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import hirondelle.date4j.DateTime;
import euso.astrosecrets.android.AppSettings;
import euso.astrosecrets.android.Purchase;
import euso.astrosecrets.android.date.DateHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CycleCalendarFactory
{
    private static final String TAG = CycleCalendarFactory.class.getName();

    /**
     * The range is the whole calendar grid shown for the month, taken from caldroid's grid
     * helpers, using the configured week start day and whether surrounding days are shown.
     */
    public static CycleTracker createForMonth(Context context, int month, int year, CalendarDatabase calendarDatabase)
    {
        int startDay = AppSettings.getStartDay(context);
        boolean showSurrounding = AppSettings.isShowSurrounding(context);
        DateTime fromDate = com.roomorama.caldroid.CalendarHelper.getGridStart(month, year, startDay);
        DateTime toDate = com.roomorama.caldroid.CalendarHelper.getGridEnd(fromDate, showSurrounding);
        return createForRange(context, fromDate, toDate, calendarDatabase);
    }

    public static CycleTracker createForRange(Context context, DateTime minDate, DateTime maxDate, CalendarDatabase calendarDatabase)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        int averageCycleLength = AppSettings.getCycleLength(context, pref);
        int averagePeriodLength = AppSettings.getPeriodLength(context, pref);
        int ovulationEarliestDay = AppSettings.getOvulationEarliestDay(context, pref);
        int ovulationLatestDay = AppSettings.getOvulationLatestDay(context, pref);
        boolean useAvgCycleLength = AppSettings.isUseAverageCycleLength(context, pref);
        boolean useAvgPeriodLength = AppSettings.isUseAveragePeriodLength(context, pref);

        if (useAvgCycleLength || useAvgPeriodLength)
        {
            // The last period start on or before maxDate anchors the averaging window, so periods
            // logged after the displayed range play no part.
            DateTime lastPeriod = calendarDatabase.getLastPeriodStart(maxDate);
            Log.d(TAG, "lastPeriodStart: " + lastPeriod);
            if (lastPeriod != null)
            {
                DateTime currentDate = lastPeriod.getStartOfDay();
                // Six months before that start. DayOverflow.LastDay clamps to the month end, so
                // 2015-08-31 gives 2015-02-28.
                DateTime lastAllowedDate = currentDate.minus(0, 6, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
                CycleTracker tracker = new CycleTracker(lastAllowedDate, currentDate, averageCycleLength, averagePeriodLength, ovulationEarliestDay, ovulationLatestDay);
                calendarDatabase.loadWomanCalendar(tracker);

                if (useAvgCycleLength)
                {
                    int avgCycleLen = tracker.getAverageCycleLength();
                    // -1 is treated as no average available, and the preference value is kept.
                    if (avgCycleLen != -1)
                    {
                        Log.d(TAG, "useAverageCycleLength: " + avgCycleLen);
                        averageCycleLength = avgCycleLen;
                    }
                }

                if (useAvgPeriodLength)
                {
                    int avgPeriodLen = tracker.getAveragePeriodLength();
                    if (avgPeriodLen != -1)
                    {
                        Log.d(TAG, "useAveragePeriodLength: " + avgPeriodLen);
                        averagePeriodLength = avgPeriodLen;
                    }
                }
            }
        }

        // Built after the averages are settled, so the loaded tracker uses the averaged lengths.
        // When averages are used, the database is read twice.
        CycleTracker tracker = new CycleTracker(minDate, maxDate, averageCycleLength, averagePeriodLength,
                ovulationEarliestDay, ovulationLatestDay);
        calendarDatabase.loadWomanCalendar(tracker);
        return tracker;
    }

    public static Map<String, DayInfo> loadYear(Context context, int year, boolean forceDownload, CalendarDatabase calendarDatabase)
            throws ParseException, ProfileException
    {
        // Covers 1 January to 31 December: the next 1 January minus one day, so 2016 gives
        // 2016-12-31.
        DateTime yearStart = DateTime.forDateOnly(year, 1, 1);
        DateTime yearEnd = DateTime.forDateOnly(year + 1, 1, 1)
                .minusDays(1);
        DateRange range = new DateRange(yearStart, yearEnd);
        return loadRange(context, range, forceDownload, calendarDatabase);
    }

    private static Map<String, DayInfo> loadRange(Context context, DateRange range, boolean forceDownload, CalendarDatabase calendarDatabase)
            throws ParseException, ProfileException
    {
        List<DayInfo> response = ProfileApi.calculatePeriods(context, range, forceDownload, calendarDatabase);
        return indexByDate(response);
    }

    /**
     * Only status 1 requests predictions. Otherwise, or with null purchase info, an empty
     * map is returned without any request.
     */
    public static Map<String, DayInfo> loadEvents(Context context, CycleTracker tracker, boolean forceDownload,
                                                  CalendarDatabase calendarDatabase, Purchase purchaseInfo)
            throws ProfileException, ParseException
    {
        if (purchaseInfo != null && purchaseInfo.status == 1)
        {
            // The tracker's predicted ranges are sent along with the tracker's full range.
            List<DateRange> ranges = tracker.getPredictions();

            DateRange range = new DateRange(tracker.getMinDate(), tracker.getMaxDate());
            return indexByDate(ProfileApi.calculateCycles(context, range, ranges, forceDownload, calendarDatabase));
        }
        else
        {
            return new HashMap<String, DayInfo>();
        }
    }

    /**
     * Keys each day by its date, reformatted from the date-time format to the date format. Null
     * input returns null, and entries with a negative rate are skipped. A later entry for the same
     * day replaces an earlier one unless the earlier one is primary: a primary followed by any
     * other keeps the primary, while a non-primary followed by a primary ends with the primary.
     */
    private static Map<String, DayInfo> indexByDate(List<DayInfo> response) throws ParseException
    {
        if (response == null)
        {
            return null;
        }
        DateFormat fromUrl = DateHelper.getDateFormat();
        DateFormat targetFormat = DateHelper.getDateTimeFormat();
        Map<String, DayInfo> daysIndex = new HashMap<String, DayInfo>();
        for (DayInfo dayInfo : response)
        {
            if (dayInfo.rate < 0)
            {
                continue;
            }
            Calendar c = Calendar.getInstance(Locale.US);
            // Parse errors are not caught and reach the caller as ParseException.
            c.setTime(targetFormat.parse(dayInfo.date));
            String key = fromUrl.format(c.getTime());
            // a primary entry for a day is never replaced
            if (daysIndex.containsKey(key) && daysIndex.get(key).isPrimary())
            {
                continue;
            }
            daysIndex.put(key, dayInfo);
        }
        return daysIndex;
    }
}
