/*
 * Loads one month's MonthInfo on a background thread: a cycle tracker built from the local
 * database and the day events for the selected product. It follows the usual AsyncTaskLoader
 * caching pattern. deliverResult keeps the last result, onStartLoading hands it back or forces a
 * load, and a cancel or reset drops it. Failures don't reach the caller as exceptions; they set an
 * error value on the MonthInfo, true for a ProfileException with code 1 and false otherwise. A
 * loader made with fromServer true tries a missing event map once more.
 */
package euso.astrosecrets.android;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.Map;

import euso.astrosecrets.android.calendar.CalendarDatabase;
import euso.astrosecrets.android.calendar.CycleCalendarFactory;
import euso.astrosecrets.android.calendar.CycleTracker;
import euso.astrosecrets.android.calendar.DayInfo;
import euso.astrosecrets.android.calendar.ProfileException;

public class MonthInfoLoader extends AsyncTaskLoader<MonthInfo> {

    private static final String TAG = MonthInfoLoader.class.getName();

    private Activity activity;
    private int year, month;
    private boolean fromServer = false;
    /**
     * The cached result; null means the next start must run a new load.
     */
    private MonthInfo data = null;

    public MonthInfoLoader(Activity activity, int year, int month, boolean fromServer) {
        super(activity);
        this.activity = activity;
        this.year = year;
        this.month = month;
        this.fromServer = fromServer;
    }

    @Override
    protected void onStartLoading() {
        Log.d(TAG, "onStartLoading: " + year + "-" + month + ", data: " + data);
        if (data != null) {
            deliverResult(data);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        data = null;
    }

    @Override
    public void onCanceled(MonthInfo data) {
        Log.d(TAG, "onCanceled: " + year + "-" + month + ", data: " + data);
        super.onCanceled(data);
        // A canceled result is not kept, so the next start loads again.
        this.data = null;
    }

    @Override
    public void deliverResult(MonthInfo data) {
        Log.d(TAG, "deliverResult: " + year + "-" + month + ", data: " + data);
        this.data = data;
        // Caches the result even while stopped, so onStartLoading can deliver it later.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public MonthInfo loadInBackground() {
        Log.d(TAG, "loadInBackground: " + year + "-" + month + ", server: " + fromServer);
        // MonthInfo.needsLoad uses the server flag to stop further server loads.
        MonthInfo monthInfo = new MonthInfo(year, month, fromServer);
        CalendarDatabase database = null;
        try {
            Context context = getContext();
            if (!AstroSecretsApplication.hasAccess(context, false)) {
                // Without access the result has no tracker, no events and no error; for a local
                // load such a result satisfies needsLoad in CalendarFragment2.
                return monthInfo;
            }

            database = new CalendarDatabase(context);
            CycleTracker tracker = CycleCalendarFactory.createForMonth(
                    context, month, year, database);
            monthInfo.setTracker(tracker);

            Purchase product = ((AstroSecretsApplication)(activity.getApplication())).getBillingManager().getSelectedProduct();
            Map<String, DayInfo> events = CycleCalendarFactory.loadEvents(
                    context, monthInfo.getTracker(), false, database, product);
            // The first attempt passes false as the third argument. Only a server loader that gets
            // null waits 500 ms and tries once more with true.
            if (events == null && fromServer) {
                // Retry from the server after a short pause
                Thread.sleep(500);
                // Checked after the pause, so a loader stopped in the meantime returns null
                // instead of making the second call.
                if (isStarted()) {
                    events = CycleCalendarFactory.loadEvents(
                            context, monthInfo.getTracker(), true, database, product);
                    if (events == null) {
                        // CalendarFragment2 shows false as a network error in its tooltip.
                        monthInfo.setValue(false);
                    }
                } else {
                    Log.d(TAG, "loadInBackground: " + year + "-" + month + " - cancelled");
                    return null;
                }
            }
            // May store null, for example for a local load whose first attempt found nothing, and
            // that null then starts the server round.
            monthInfo.setEvents(events);
        } catch (ProfileException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            // Code 1 becomes true, shown as a version error; any other code is shown as a network
            // error.
            monthInfo.setValue(ex.getCode() == 1);
        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
            monthInfo.setValue(false);
        } finally {
            // Runs on every path, including the early return, where database is still null.
            CalendarDatabase.closeHelper(database);
        }

        return monthInfo;
    }
}
