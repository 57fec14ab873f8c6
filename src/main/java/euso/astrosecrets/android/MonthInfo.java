/*
 * Holds one month's load result: its year and month, whether it came from the server, a map of day
 * events keyed by date string, and the cycle tracker. An error value is set through the inherited
 * setValue. The calendar grid queries it for each day, and needsLoad and isSynced decide whether
 * to load again and whether to show the welcome dialog.
 */
package euso.astrosecrets.android;

import java.io.Serializable;
import java.util.Map;

import euso.astrosecrets.android.calendar.CycleTracker;
import euso.astrosecrets.android.calendar.DayInfo;
import euso.astrosecrets.android.calendar.ToggleState;

public class MonthInfo extends ToggleState implements Serializable {
    public int year = 0;
    public int month = 0;
    public boolean fromServer = false;

    /**
     * Stays null until setEvents, and needsLoad and isSynced read a null map as "no events
     * loaded".
     */
    private Map<String, DayInfo> events = null;
    private CycleTracker tracker;

    public MonthInfo() {
    }

    public MonthInfo(int year, int month, boolean fromServer) {
        this.year = year;
        this.month = month;
        this.fromServer = fromServer;
    }

    public void setEvents(Map<String, DayInfo> events) {
        this.events = events;
    }

    public CycleTracker getTracker() {
        return tracker;
    }

    public void setTracker(CycleTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Strong and weak split events by isPrimary, so a day that has an event is exactly one of the
     * two.
     */
    public boolean hasStrongEvent(String dateKey) {
        DayInfo event = getEvent(dateKey);
        return event != null && event.isPrimary();
    }

    public boolean hasWeakEvent(String dateKey) {
        DayInfo event = getEvent(dateKey);
        return event != null && !event.isPrimary();
    }

    public DayInfo getEvent(String dateKey) {
        // A null map and a missing key both give null, so every query below treats them alike.
        return events != null ? events.get(dateKey) : null;
    }

    public String getEventLabel(String dateKey) {
        DayInfo event = getEvent(dateKey);
        return event != null && !event.isPrimary()
                ? "+" + String.valueOf(event.rate) : null;
    }

    /**
     * True only for a local load with no error and no events: a server result never asks for
     * another load.
     */
    public boolean needsLoad() {
        return !isPresent() && events == null && !fromServer;
    }

    /**
     * Gates the one-time welcome dialog: events loaded, no error, and a tracker with no periods
     * recorded.
     */
    public boolean isSynced() {
        return !isPresent() && events != null && tracker != null
                && tracker.getPeriodCount() == 0;
    }

    @Override
    public String toString() {
        return year + "-" + month;
    }
}
