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
public class a_2 extends Fragment {

    public static final String START_DAY_OF_WEEK = "startDayOfWeek";

    private static final int PAGER_ID = 0x00ca1d01;
    private static final int PAGE_COUNT = 9999 * 12;

    /** Highlighted cell background resource, -1 for the default */
    public static int b_4 = -1;
    /** Highlighted cell text colour */
    public static int c = Color.BLACK;
    /** Disabled cell background resource, -1 for the default */
    public static int d = -1;
    /** Disabled cell text colour */
    public static int e = Color.GRAY;

    /** Shown month, 1-based */
    protected int g;
    /** Shown year */
    protected int h;
    /** Extra data handed to the grid adapters */
    protected HashMap<String, Object> n = new HashMap<>();

    private int startDay = Calendar.SUNDAY;
    private ViewPager pager;
    private TextView title;
    private OnMonthChangedListener monthChangedListener;
    private OnDateClickListener dateClickListener;

    public interface OnMonthChangedListener {
        void onMonthChanged(int month, int year);
    }

    public interface OnDateClickListener {
        void onDateClick(DateTime date, e page);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            startDay = getArguments().getInt(START_DAY_OF_WEEK, Calendar.SUNDAY);
        }
        if (savedInstanceState != null) {
            g = savedInstanceState.getInt("month");
            h = savedInstanceState.getInt("year");
        } else if (g == 0) {
            Calendar today = Calendar.getInstance();
            g = today.get(Calendar.MONTH) + 1;
            h = today.get(Calendar.YEAR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        title = new TextView(getActivity());
        title.setGravity(Gravity.CENTER);
        title.setText(c(h, g));
        layout.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout weekdays = new LinearLayout(getActivity());
        for (String name : k()) {
            TextView weekday = new TextView(getActivity());
            weekday.setGravity(Gravity.CENTER);
            weekday.setText(name);
            weekdays.addView(weekday, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        layout.addView(weekdays, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        pager = new ViewPager(getActivity());
        pager.setId(PAGER_ID);
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return a(position % 12 + 1, position / 12 + 1);
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });
        pager.setCurrentItem(position(g, h), false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                g = position % 12 + 1;
                h = position / 12 + 1;
                title.setText(c(h, g));
                if (monthChangedListener != null) {
                    monthChangedListener.onMonthChanged(g, h);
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
        outState.putInt("month", g);
        outState.putInt("year", h);
    }

    private static int position(int month, int year) {
        return (year - 1) * 12 + month - 1;
    }

    /**
     * Creates the page fragment of a month.
     */
    public e a(int month, int year) {
        e page = new e();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        page.setArguments(args);
        return page;
    }

    /**
     * Creates the grid adapter of a month.
     */
    public d b(int month, int year) {
        return new d(getActivity(), month, year, b(), n);
    }

    /**
     * Data the grid adapters are built with.
     */
    public HashMap<String, Object> b() {
        HashMap<String, Object> data = new HashMap<>();
        data.put(START_DAY_OF_WEEK, startDay);
        return data;
    }

    protected String c(int year, int month) {
        return new DateFormatSymbols(Locale.ENGLISH).getMonths()[month - 1] + " " + year;
    }

    protected ArrayList<String> k() {
        return a(Locale.ENGLISH);
    }

    /**
     * Short weekday names in the locale, from the start day on.
     */
    protected ArrayList<String> a(Locale locale) {
        String[] names = new DateFormatSymbols(locale).getShortWeekdays();
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            list.add(names[(startDay - 1 + i) % 7 + 1]);
        }
        return list;
    }

    void dateClicked(DateTime date, e page) {
        if (dateClickListener != null) {
            dateClickListener.onDateClick(date, page);
        }
    }

    public void moveToMonth(int month, int year) {
        if (pager != null) {
            pager.setCurrentItem(position(month, year), false);
        } else {
            g = month;
            h = year;
        }
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        monthChangedListener = listener;
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        dateClickListener = listener;
    }

    public int getMonth() {
        return g;
    }

    public int getYear() {
        return h;
    }
}
