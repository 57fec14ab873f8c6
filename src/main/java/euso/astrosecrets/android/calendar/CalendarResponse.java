/*
 * Gson maps a JSON reply with a version string and a list of days onto this class.
 */
package euso.astrosecrets.android.calendar;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CalendarResponse
{
    @SerializedName("version")
    public String version;

    @SerializedName("days")
    public List<DayInfo> days;
}
