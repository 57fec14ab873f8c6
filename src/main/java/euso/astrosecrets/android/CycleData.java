package euso.astrosecrets.android;

import java.io.Serializable;

import euso.astrosecrets.android.calendar.CycleResponse;
import euso.astrosecrets.android.calendar.DayInfo;
import euso.astrosecrets.android.calendar.ToggleState;
import hirondelle.date4j.DateTime;

public class CycleData extends ToggleState implements Serializable {
    public boolean active = false;
    public CycleResponse cycleInfo = new CycleResponse();

    public CycleData() {
    }

    public CycleData(int year) {
        // The year is stored as cycleInfo.version, which toString returns and findDay matches
        // against.
        cycleInfo.version = year;
    }

    @Override
    public String toString() {
        return String.valueOf(cycleInfo.version);
    }

    /**
     * Returns the first entry whose year equals cycleInfo.version and whose month equals month, or
     * null when cycles is null or none match.
     */
    public DateTime findDay(int month) {
        if (cycleInfo.cycles != null) {
            for (DayInfo cycleDay : cycleInfo.cycles) {
                DateTime date = new DateTime(cycleDay.date);
                if (date.getYear() != cycleInfo.version) {
                    continue;
                } else if (date.getMonth() == month) {
                    return date;
                }
            }
        }

        return null;
    }
}
