// Stand-in for the grid adapter of the Caldroid month-calendar library variant the app was written
// on (the served Caldroid 3.0.1 lacks these members), written from the app's calls.
package com.roomorama.caldroid;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

public class CaldroidGridAdapter extends BaseAdapter {

    /** Dates of the grid */
    protected ArrayList<DateTime> datetimeList;
    /** Shown month, 1-based */
    protected int month;
    /** Shown year */
    protected int year;
    protected Context context;
    /** Disabled dates */
    protected ArrayList<DateTime> disableDates;
    /** Selected dates */
    protected ArrayList<DateTime> selectedDates;
    protected HashMap<DateTime, Integer> disableDatesMap = new HashMap<>();
    protected HashMap<DateTime, Integer> selectedDatesMap = new HashMap<>();
    /** Min date */
    protected DateTime minDateTime;
    /** Max date */
    protected DateTime maxDateTime;
    protected Resources resources;

    private HashMap<String, Object> extraData;
    private DateTime today;

    public CaldroidGridAdapter(Context context, int month, int year, HashMap<String, Object> caldroidData,
             HashMap<String, Object> extraData) {
        this.context = context;
        this.month = month;
        this.year = year;
        this.extraData = extraData;
        this.resources = context.getResources();
        int startDay = (Integer) caldroidData.get(CaldroidFragment.START_DAY_OF_WEEK);
        this.datetimeList = CalendarHelper.getFullWeeks(month, year, startDay);
        updateToday();
    }

    /**
     * Today, as a day-start value.
     */
    protected DateTime getToday() {
        return today;
    }

    public void updateToday() {
        DateTime now = DateTime.today(TimeZone.getDefault());
        today = new DateTime(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0, 0);
    }

    public HashMap<String, Object> getExtraData() {
        return extraData;
    }

    public void setExtraData(HashMap<String, Object> extraData) {
        this.extraData = extraData;
    }

    /**
     * Hook for custom cell resources; the plain calendar has none.
     */
    protected void setCustomResources(DateTime date, TextView bg, TextView text) {
    }

    @Override
    public int getCount() {
        return datetimeList.size();
    }

    @Override
    public Object getItem(int position) {
        return datetimeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = convertView != null ? (TextView) convertView : new TextView(context);
        cell.setGravity(Gravity.CENTER);
        cell.setText(String.valueOf(datetimeList.get(position).getDay()));
        return cell;
    }
}
