// Stand-in for the date helper of the Caldroid month-calendar library variant the app was written
// on (the served Caldroid 3.0.1 lacks these members), written from the app's calls.
package com.roomorama.caldroid;

import java.util.ArrayList;

import hirondelle.date4j.DateTime;

public class CalendarHelper {

    private static final int GRID_DAYS = 42;

    /**
     * First date on the month's grid: the start day (1 = Sunday, 2 = Monday, ...) on or before the
     * 1st of the month.
     */
    public static DateTime getGridStart(int month, int year, int startDay) {
        DateTime first = new DateTime(year, month, 1, 0, 0, 0, 0);
        return first.minusDays((first.getWeekDay() - startDay + 7) % 7);
    }

    /**
     * Last date on the grid starting at fromDate: six full weeks when surrounding days are shown,
     * else the last day of the month.
     */
    public static DateTime getGridEnd(DateTime fromDate, boolean showSurrounding) {
        if (showSurrounding) {
            return fromDate.plusDays(GRID_DAYS - 1);
        }
        DateTime inMonth = fromDate.plusDays(7);
        return new DateTime(inMonth.getYear(), inMonth.getMonth(), inMonth.getNumDaysInMonth(), 0, 0, 0, 0);
    }

    /**
     * The six weeks of dates shown on the month's grid.
     */
    public static ArrayList<DateTime> getFullWeeks(int month, int year, int startDay) {
        ArrayList<DateTime> dates = new ArrayList<>();
        DateTime date = getGridStart(month, year, startDay);
        for (int i = 0; i < GRID_DAYS; i++) {
            dates.add(date);
            date = date.plusDays(1);
        }
        return dates;
    }
}
