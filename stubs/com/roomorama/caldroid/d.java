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

public class d extends BaseAdapter {

    /** Dates of the grid */
    protected ArrayList<DateTime> a;
    /** Shown month, 1-based */
    protected int b;
    /** Shown year */
    protected int c;
    protected Context d;
    /** Disabled dates */
    protected ArrayList<DateTime> e;
    /** Selected dates */
    protected ArrayList<DateTime> f;
    protected HashMap<DateTime, Integer> g = new HashMap<>();
    protected HashMap<DateTime, Integer> h = new HashMap<>();
    /** Min date */
    protected DateTime i;
    /** Max date */
    protected DateTime j;
    protected Resources n;

    private HashMap<String, Object> extraData;
    private DateTime today;

    public d(Context context, int month, int year, HashMap<String, Object> caldroidData,
             HashMap<String, Object> extraData) {
        this.d = context;
        this.b = month;
        this.c = year;
        this.extraData = extraData;
        this.n = context.getResources();
        int startDay = (Integer) caldroidData.get(a_2.START_DAY_OF_WEEK);
        this.a = c_2.b(month, year, startDay);
        c();
    }

    /**
     * Today, as a day-start value.
     */
    protected DateTime b() {
        return today;
    }

    public void c() {
        DateTime now = DateTime.today(TimeZone.getDefault());
        today = new DateTime(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0, 0);
    }

    public HashMap<String, Object> a() {
        return extraData;
    }

    public void a(HashMap<String, Object> extraData) {
        this.extraData = extraData;
    }

    /**
     * Hook for custom cell resources; the plain calendar has none.
     */
    protected void a(DateTime date, TextView bg, TextView text) {
    }

    @Override
    public int getCount() {
        return a.size();
    }

    @Override
    public Object getItem(int position) {
        return a.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = convertView != null ? (TextView) convertView : new TextView(d);
        cell.setGravity(Gravity.CENTER);
        cell.setText(String.valueOf(a.get(position).getDay()));
        return cell;
    }
}
