/*
 * Holds a start and end date and formats each as text.
 */
package euso.astrosecrets.android.calendar;

import hirondelle.date4j.DateTime;

import java.io.Serializable;

public class DateRange implements Serializable {

    private DateTime start;
    private DateTime end;

    public DateRange(final DateTime start, final DateTime end) {
        this.start = start;
        this.end = end;
    }

    public DateTime getStart() {
        return start;
    }

    public DateTime getEnd() {
        return end;
    }

    public String formatStart() {
        // Gives a four-digit year, two-digit month and two-digit day joined by hyphens; it fails
        // if start is null.
        return start.format("YYYY-MM-DD");
    }

    public String formatEnd() {
        return end.format("YYYY-MM-DD");
    }
}
