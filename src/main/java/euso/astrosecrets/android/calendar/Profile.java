/*
 * Gson model of a user profile: birth and current cities, birth date and time as strings, and a
 * created date.
 */
package euso.astrosecrets.android.calendar;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Profile implements Serializable {

    @SerializedName("birthCity")
    public City birthCity;

    @SerializedName("currentCity")
    public City currentCity;

    @SerializedName("birthDate")
    public String birthDate;

    @SerializedName("birthTime")
    public String birthTime;

    /**
     * Maps the JSON name isBirthTimeSpecified.
     */
    @SerializedName("isBirthTimeSpecified")
    public boolean birthTimeSpecified;

    @SerializedName("createdDate")
    public String createdDate;

    @Override
    public String toString() {
        // Lists only the date and time fields, leaving out both cities.
        String val = "";
        val += "createdDate=" + createdDate;
        val += ", birthDate=" + birthDate;
        val += ", birthTime=" + birthTime;
        val += ", isBirthTimeSpecified=" + birthTimeSpecified;
        return val;
    }
}
