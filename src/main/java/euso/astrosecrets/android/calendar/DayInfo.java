/*
 * One day entry read by Gson from JSON. isPrimary and isFemale compare case-insensitively and
 * return false when the field is null.
 */
package euso.astrosecrets.android.calendar;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DayInfo implements Serializable
{
    @SerializedName("date")
    public String date;

    @SerializedName("type")
    public String type;

    /**
     * Entries with a negative rate are dropped when days are indexed by date.
     */
    @SerializedName("rate")
    public int rate;

    @SerializedName("potentialSunSign")
    public int potentialSunSign;

    @SerializedName("genderProbability")
    public int genderProbability;

    @SerializedName("gender")
    public String gender;

    public boolean isPrimary()
    {
        return "primary".equalsIgnoreCase(type);
    }

    public boolean isFemale()
    {
        return "female".equalsIgnoreCase(gender);
    }
}
