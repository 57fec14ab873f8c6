/*
 * Pages through ten consecutive years starting at the year given to the adapter, each page a
 * YearFragment that shows one grid cell per month. Each fragment starts a YearLoader keyed by its
 * year. The loader reads the year's days through CycleCalendarFactory on a background thread and
 * returns a CycleData. The fragment shows that result through MonthsAdapter, or shows its error
 * view when the load failed. A tap on a month passes that month's day, and whether access is
 * missing, back to the hosting SingleYearActivity, so the fragment must live in that activity.
 */
package euso.astrosecrets.android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import euso.astrosecrets.android.calendar.CalendarDatabase;
import euso.astrosecrets.android.calendar.CycleCalendarFactory;
import euso.astrosecrets.android.calendar.DayInfo;
import euso.astrosecrets.android.date.DateHelper;
import euso.astrosecrets.android.date.ResourceUtils;
import hirondelle.date4j.DateTime;
import net.astrosecret.woman.R;

/**
 * Year pages from the current year on; each page shows the favourable day of every month.
 */
public class YearsPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Log tag for the loader's debug and error lines.
     */
    private static final String TAG = YearsPagerAdapter.class.getName();

    /**
     * Fixed number of year pages; getPositionForYear clamps every year into 0..PAGE_COUNT-1.
     */
    private static final int PAGE_COUNT = 10;

    /**
     * First year shown: page 0 is this year and page n is currentYear + n.
     */
    private final int currentYear;

    public YearsPagerAdapter(FragmentManager fm, int currentYear) {
        super(fm);
        this.currentYear = currentYear;
    }

    @Override
    public Fragment getItem(int position) {
        // The year goes into the fragment's arguments rather than a field, so a fragment the pager
        // re-creates from saved state still knows its year.
        return YearFragment.newInstance(getYearAtPosition(position));
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    /**
     * Position 3 gives currentYear + 3; there is no range check, so callers keep the position
     * within 0..PAGE_COUNT-1.
     */
    public int getYearAtPosition(int position) {
        return currentYear + position;
    }

    /**
     * Years outside the pages give the nearest page.
     */
    public int getPositionForYear(int year) {
        // Example: a year 12 after currentYear gives min(9, 12) = 9, the last page; any year
        // before currentYear gives a negative offset and max(0, ...) turns it into page 0.
        return Math.max(0, Math.min(PAGE_COUNT - 1, year - currentYear));
    }

    /**
     * The view is built first and the loader starts once the activity exists. The grid gets an
     * adapter only after a successful load, so any month tap comes after cycleData is set.
     */
    public static class YearFragment extends Fragment
            implements LoaderManager.LoaderCallbacks<CycleData>, AdapterView.OnItemClickListener {

        /**
         * Looked up in onCreateView and switched between in onLoadFinished.
         */
        private View loadingView;
        private View errorView;
        private GridView monthsGrid;
        /**
         * Result of the last load, read by onItemClick to find the tapped month's day.
         */
        private CycleData cycleData;

        /**
         * Stores the year under "year", the key that both onActivityCreated and onCreateLoader
         * read back.
         */
        public static YearFragment newInstance(int year) {
            YearFragment fragment = new YearFragment();
            Bundle args = new Bundle();
            args.putInt("year", year);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.single_year_page, container, false);
            loadingView = view.findViewById(R.id.year_loading);
            errorView = view.findViewById(R.id.year_load_error);
            monthsGrid = (GridView) view.findViewById(R.id.year_months_grid);
            // The fragment itself handles month taps.
            monthsGrid.setOnItemClickListener(this);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The year doubles as the loader id, so initLoader reconnects to an existing loader
            // with that id instead of creating a new one.
            int year = getArguments().getInt("year");
            getLoaderManager().initLoader(year, null, this);
        }

        @Override
        public Loader<CycleData> onCreateLoader(int id, Bundle args) {
            // Called by initLoader only when no loader with this id exists yet.
            return new YearLoader(getActivity(), getArguments().getInt("year"));
        }

        @Override
        public void onLoadFinished(Loader<CycleData> loader, CycleData data) {
            // Kept before the views change so that onItemClick can read it.
            cycleData = data;
            loadingView.setVisibility(View.GONE);
            // A present value marks a failed load.
            errorView.setVisibility(data.isPresent() ? View.VISIBLE : View.GONE);
            // Only a successful load sets the grid's adapter; on failure the grid is left as it
            // is.
            if (!data.isPresent()) {
                monthsGrid.setAdapter(new MonthsAdapter(getActivity(), data));
            }
        }

        @Override
        public void onLoaderReset(Loader<CycleData> loader) {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Grid position 0 is January, so the month number is position + 1. A month with no day
            // gives null and the tap does nothing; otherwise the date4j day is written as
            // YYYY-MM-DD text and parsed back by DateHelper to the start of that day.
            DateTime day = cycleData.findDay(position + 1);
            if (day != null) {
                // Without access the year activity offers the subscription.
                ((SingleYearActivity) getActivity()).finishWithResult(
                        DateHelper.parseDayStart(day.format("YYYY-MM-DD")), !cycleData.active);
            }
        }
    }

    /**
     * Twelve fixed cells: the cell at position p names month p + 1 and shows that month's day from
     * the CycleData, or the year_no_day text.
     */
    private static class MonthsAdapter extends BaseAdapter {
        private final Context context;
        private final CycleData cycleData;

        private MonthsAdapter(Context context, CycleData cycleData) {
            this.context = context;
            this.cycleData = cycleData;
        }

        @Override
        public int getCount() {
            return 12;
        }

        @Override
        public Object getItem(int position) {
            // The item is the month number 1..12, one above the position.
            return position + 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both texts are set on every call, so a recycled cell never keeps another month's
            // day.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.single_year_month_item, parent, false);
            ((TextView) view.findViewById(R.id.year_month_name)).setText(
                    ResourceUtils.getStringArrayItem(context, R.array.month_names, position));
            // The same month lookup as onItemClick, so the day shown is the day a tap passes on.
            DateTime day = cycleData.findDay(position + 1);
            ((TextView) view.findViewById(R.id.year_month_day)).setText(
                    day != null ? String.valueOf(day.getDay()) : context.getString(R.string.year_no_day));
            return view;
        }
    }

    /**
     * Loads the year's favourable days (from the service when not stored yet); keeps the result
     * for a restart.
     */
    private static class YearLoader extends AsyncTaskLoader<CycleData> {
        private final int year;
        /**
         * Last delivered result, kept so that onStartLoading can hand it back at once instead of
         * reading again.
         */
        private CycleData data;

        private YearLoader(Context context, int year) {
            super(context);
            this.year = year;
        }

        @Override
        protected void onStartLoading() {
            // A restart after a result was delivered reuses that result; loadInBackground runs
            // only while nothing is cached.
            if (data != null) {
                deliverResult(data);
            } else {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(CycleData data) {
            // Cached before it is passed on, so the next onStartLoading finds it.
            this.data = data;
            super.deliverResult(data);
        }

        @Override
        public CycleData loadInBackground() {
            Log.d(TAG, "loadInBackground: " + year);
            // Starts as an empty CycleData for the year. Each failure path marks it with
            // setValue(false) instead of returning null, so onLoadFinished always receives an
            // object.
            CycleData cycleData = new CycleData(year);
            CalendarDatabase database = null;
            try {
                Context context = getContext();
                database = new CalendarDatabase(context);
                // A null map counts as a failed load, the same as an exception.
                Map<String, DayInfo> days = CycleCalendarFactory.loadYear(context, year, true, database);
                if (days != null) {
                    cycleData.cycleInfo.cycles = new ArrayList<>(days.values());
                    // Access is checked only after a successful read; onItemClick passes its
                    // negation to the activity.
                    cycleData.active = AstroSecretsApplication.hasAccess(context, false);
                } else {
                    cycleData.setValue(false);
                }
            } catch (Exception e) {
                // Any exception from the database, the read or the access check ends as a failed
                // result instead of escaping the loader thread.
                Log.e(TAG, e.getMessage(), e);
                cycleData.setValue(false);
            } finally {
                // Runs on every path, including when the CalendarDatabase constructor threw and
                // database is still null.
                CalendarDatabase.closeHelper(database);
            }
            return cycleData;
        }
    }
}
