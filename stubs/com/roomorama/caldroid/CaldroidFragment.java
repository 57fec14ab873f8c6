// Stand-in for the month calendar fragment of the Caldroid month-calendar library variant the app
// was written on (the served Caldroid 3.0.1 lacks these members), written from the app's calls.
package com.roomorama.caldroid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import hirondelle.date4j.DateTime;

/**
 * Month calendar: a title, a weekday header and a pager of month pages. Page n shows month
 * n % 12 + 1 of year n / 12 + 1. The argument "startDayOfWeek" (1 = Sunday, 2 = Monday, ...)
 * sets the first column; Sunday by default.
 */
public class CaldroidFragment extends Fragment {

    public static final String START_DAY_OF_WEEK = "startDayOfWeek";

    private static final int PAGER_ID = 0x00ca1d01;
    private static final int PAGE_COUNT = 9999 * 12;

    /** Highlighted cell background resource, -1 for the default */
    public static int selectedBackgroundDrawable = -1;
    /** Highlighted cell text colour */
    public static int selectedTextColor = Color.BLACK;
    /** Disabled cell background resource, -1 for the default */
    public static int disabledBackgroundDrawable = -1;
    /** Disabled cell text colour */
    public static int disabledTextColor = Color.GRAY;

    /** Shown month, 1-based */
    protected int month;
    /** Shown year */
    protected int year;
    /** Extra data handed to the grid adapters */
    protected HashMap<String, Object> extraData = new HashMap<>();

    private int startDay = Calendar.SUNDAY;
    private ViewPager pager;
    private TextView title;
    private OnMonthChangedListener monthChangedListener;
    private OnDateClickListener dateClickListener;

    public interface OnMonthChangedListener {
        void onMonthChanged(int month, int year);
    }

    public interface OnDateClickListener {
        void onDateClick(DateTime date, DateGridFragment page);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            startDay = getArguments().getInt(START_DAY_OF_WEEK, Calendar.SUNDAY);
        }
        if (savedInstanceState != null) {
            month = savedInstanceState.getInt("month");
            year = savedInstanceState.getInt("year");
        } else if (month == 0) {
            Calendar today = Calendar.getInstance();
            month = today.get(Calendar.MONTH) + 1;
            year = today.get(Calendar.YEAR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        title = new TextView(getActivity());
        title.setGravity(Gravity.CENTER);
        title.setText(getMonthTitle(year, month));
        layout.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout weekdays = new LinearLayout(getActivity());
        for (String name : getDaysOfWeek()) {
            TextView weekday = new TextView(getActivity());
            weekday.setGravity(Gravity.CENTER);
            weekday.setText(name);
            weekdays.addView(weekday, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        layout.addView(weekdays, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        pager = new ViewPager(getActivity());
        pager.setId(PAGER_ID);
        // Each page is its own new month fragment, with pages covering years 1 to 9999, and no
        // date is ever selected or refreshed. Caldroid instead reuses four date-grid fragments in
        // an endlessly scrolling pager and refills their dates as the page changes.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return getNewDateGridFragment(position % 12 + 1, position / 12 + 1);
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });
        pager.setCurrentItem(position(month, year), false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                month = position % 12 + 1;
                year = position / 12 + 1;
                title.setText(getMonthTitle(year, month));
                if (monthChangedListener != null) {
                    monthChangedListener.onMonthChanged(month, year);
                }
            }
        });
        layout.addView(pager, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("month", month);
        outState.putInt("year", year);
    }

    private static int position(int month, int year) {
        return (year - 1) * 12 + month - 1;
    }

    /**
     * Creates the page fragment of a month.
     */
    public DateGridFragment getNewDateGridFragment(int month, int year) {
        DateGridFragment page = new DateGridFragment();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        page.setArguments(args);
        return page;
    }

    /**
     * Creates the grid adapter of a month.
     */
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        return new CaldroidGridAdapter(getActivity(), month, year, getCaldroidData(), extraData);
    }

    /**
     * Data the grid adapters are built with.
     */
    public HashMap<String, Object> getCaldroidData() {
        HashMap<String, Object> data = new HashMap<>();
        data.put(START_DAY_OF_WEEK, startDay);
        return data;
    }

    protected String getMonthTitle(int year, int month) {
        // The month name here is always English, whatever the device locale. Caldroid formats the
        // month and year title in the default locale.
        return new DateFormatSymbols(Locale.ENGLISH).getMonths()[month - 1] + " " + year;
    }

    protected ArrayList<String> getDaysOfWeek() {
        return getDaysOfWeek(Locale.ENGLISH);
    }

    /**
     * Short weekday names in the locale, from the start day on.
     */
    protected ArrayList<String> getDaysOfWeek(Locale locale) {
        String[] names = new DateFormatSymbols(locale).getShortWeekdays();
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            list.add(names[(startDay - 1 + i) % 7 + 1]);
        }
        return list;
    }

    void dateClicked(DateTime date, DateGridFragment page) {
        if (dateClickListener != null) {
            dateClickListener.onDateClick(date, page);
        }
    }

    public void moveToMonth(int month, int year) {
        if (pager != null) {
            pager.setCurrentItem(position(month, year), false);
        } else {
            this.month = month;
            this.year = year;
        }
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        monthChangedListener = listener;
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        dateClickListener = listener;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
