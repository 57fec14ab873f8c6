/*
 * Gson model of a city returned by the profile service, with helpers to build a readable name,
 * reject empty entries and dump every field for logging.
 */
package euso.astrosecrets.android.calendar;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class City implements Serializable {

    @SerializedName("id")
    public int cityId;

    @SerializedName("name")
    public String cityName;

    @SerializedName("timeZone")
    public String timeZone;

    @SerializedName("continentName")
    public String continentName;

    @SerializedName("countryCode")
    public String countryCode;

    @SerializedName("countryName")
    public String countryName;

    @SerializedName("regionName")
    public String regionName;

    @SerializedName("longitude")
    public double longitude;

    @SerializedName("latitude")
    public double latitude;

    public City() {
    }

    /**
     * Sets only id and name; the other strings stay null and the coordinates stay 0.
     */
    public City(final int id, final String name) {
        this.cityId = id;
        this.cityName = name;
    }

    /**
     * Returns user friendly name for the city
     *
     * @return city name
     */
    public String getDisplayName() {
        // Starts from cityName, so a null name gives text beginning with "null".
        String name = cityName;
        // Appends each of region and country only when it is non-null and non-empty; for example
        // "Paris", "", "France" gives "Paris, France".
        if (regionName != null && regionName.length() != 0) {
            name += ", " + regionName;
        }
        if (countryName != null && countryName.length() != 0) {
            name += ", " + countryName;
        }
        return name;
    }

    /**
     * Checks whether city object is invalid
     *
     * @param city city object
     * @return true if city object is invalid
     */
    public static boolean isInvalid(City city) {
        // A city counts as invalid when it is null or has a null or empty name; the other fields
        // are not checked.
        return city == null || city.cityName == null || city.cityName.length() == 0;
    }

    @Override
    public String toString() {
        // Lists every field, including null ones, as comma-separated name=value pairs.
        String toStr = "";
        toStr += "id=" + cityId;
        toStr += ", name=" + cityName;
        toStr += ", regionName=" + regionName;
        toStr += ", countryName=" + countryName;
        toStr += ", countryCode=" + countryCode;
        toStr += ", continentName=" + continentName;
        toStr += ", timeZone=" + timeZone;
        toStr += ", longitude=" + longitude;
        toStr += ", latitude=" + latitude;
        return toStr;
    }
}
