/*
 * Gson model for a calendar event that can also be stored as a row in the astro_calendar table.
 */
package euso.astrosecrets.android.calendar;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CalendarEvent extends CalendarRecord implements Serializable {

    @SerializedName("eventDate")
    public int eventDate;

    @SerializedName("eventType")
    public int eventType;

    @SerializedName("id")
    public int eventId;

    @Override
    public String getWhereClause() {
        // Finds the row by date and type, for example "event_date=5 AND event_type=2"; eventId has
        // no part in it.
        return "event_date=" + eventDate + " AND event_type=" + eventType;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // Only date and type are written, so eventId is not stored.
        cv.put("event_date", eventDate);
        cv.put("event_type", eventType);
        return cv;
    }

    @Override
    public String getTableName() {
        return "astro_calendar";
    }
}
