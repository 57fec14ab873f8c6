/*
 * Holds the numeric reason code read from a service error body.
 */
package euso.astrosecrets.android.calendar;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServiceError implements Serializable {

    @SerializedName("reason")
    public int reason;

}
