/*
 * Shows one month of a calendar grid and fills it from MonthInfoLoader in up to two rounds. Each
 * load result passes through handleLoaded into applyData, which hands the MonthInfo to the grid
 * adapter under the MonthInfo class name, redraws the grid and may show an error tooltip. The
 * loader id is "1" or "2" followed by the year and month from the arguments. A "2" id makes
 * onCreateLoader build a server loader, and a first-round result whose needsLoad is true starts
 * that second round. newInstance must supply the arguments, because both loaderId and
 * onCreateLoader read them.
 */
package euso.astrosecrets.android;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import euso.astrosecrets.android.widget.ConfirmDialogFragment;
import net.astrosecret.woman.R;

public class CalendarFragment2 extends com.roomorama.caldroid.DateGridFragment implements LoaderManager.LoaderCallbacks<MonthInfo> {

    private static final String TAG = CalendarFragment2.class.getName();

    /**
     * Static, so the welcome dialog appears at most once across every instance of this fragment
     * while the class stays loaded; compareAndSet does the check and the set as one step.
     */
    protected static final AtomicBoolean welcomeShown = new AtomicBoolean(false);

    @Override
    protected void loadData() {
        reload();
    }

    public void reload() {
        // Clears the adapter's data first, so the grid shows an empty month while the new load
        // runs.
        applyData(null, true);
        // restartLoader drops any earlier loader with this id, so a fresh load runs instead of a
        // cached result coming back.
        getLoaderManager().restartLoader(loaderId("1"), null, this);
    }

    @Override
    public Loader<MonthInfo> onCreateLoader(int i, Bundle bundle) {
        refreshView(false, true);

        int year = getArguments().getInt("year");
        int month = getArguments().getInt("month");
        Log.d(TAG, "onCreateLoader: " + year + "-" + month);
        // Loader ids starting with "2" load the month from the server
        return new MonthInfoLoader(getActivity(), year, month, String.valueOf(i).startsWith("2"));
    }

    @Override
    public void onLoadFinished(Loader<MonthInfo> monthInfoLoader, MonthInfo monthInfo) {
        handleLoaded(monthInfoLoader, monthInfo);
    }

    @Override
    public void onLoaderReset(Loader<MonthInfo> monthInfoLoader) {
    }

    public void handleLoaded(Loader<MonthInfo> monthInfoLoader, MonthInfo monthInfo) {
        // applyData returns false when the grid adapter does not exist yet, and then no second
        // load is started.
        if (applyData(monthInfo, false)) {
            // needsLoad is true only for a local result with no error and no events, so a server
            // result never starts another load.
            if (monthInfo != null && monthInfo.needsLoad()) {
                getLoaderManager().restartLoader(loaderId("2"), null, this);
            }
        }
    }

    @Override
    public void refreshView(boolean showsError, boolean autoResize) {
        // Forces autoResize off for every refresh, including the ones applyData asks to resize.
        super.refreshView(showsError, false);
    }

    private boolean applyData(MonthInfo monthInfo, boolean autoResize) {
        com.roomorama.caldroid.CaldroidGridAdapter caldroidAdapter = getGridAdapter();
        if (caldroidAdapter != null) {
            // Attach extra data to the adapter
            HashMap<String, Object> extraData = new HashMap<>();
            extraData.put(MonthInfo.class.getName(), monthInfo);
            caldroidAdapter.setExtraData(extraData);

            // Notify data set changes
            caldroidAdapter.notifyDataSetChanged();

            // Display tooltip when there is an error
            if (monthInfo != null && monthInfo.isPresent()) {
                showTooltip(getString(R.string.calendar_gridview_error,
                        getString(monthInfo.getValue()
                                ? R.string.service_version_error
                                : R.string.service_network_error)));
            }

            // Refresh view
            refreshView(monthInfo != null && monthInfo.isPresent(), autoResize);
            // Needs isSynced, which means events loaded, no error and a tracker with zero periods;
            // a null result never shows the dialog.
            if (monthInfo != null && monthInfo.isSynced() && welcomeShown.compareAndSet(false, true)) {
                ConfirmDialogFragment.newInstance(3,
                        R.string.welcome_initial_instructions, false, -1)
                    .show(getFragmentManager(), "confirmDialog");
            }

            return true;
        }
        return false;
    }

    /**
     * Joins the base id, year and month as text and parses them, so base "2", year 1234 and month
     * 5 give "212345", that is 212345. The defaults of 1 apply only when an argument is absent.
     */
    private int loaderId(String baseId) {
        return Integer.parseInt(baseId
                + getArguments().getInt("year", 1)
                + getArguments().getInt("month", 1));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader already registered under this id, so a recreated fragment
        // gets the kept result instead of loading again.
        getLoaderManager().initLoader(loaderId("1"), null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getGridAdapter().updateToday();
    }

    public static CalendarFragment2 newInstance(int year, int month) {
        CalendarFragment2 calendarFragment = new CalendarFragment2();
        Bundle args = new Bundle();

        args.putInt("year", year);
        args.putInt("month", month);

        calendarFragment.setArguments(args);
        return calendarFragment;
    }
}
