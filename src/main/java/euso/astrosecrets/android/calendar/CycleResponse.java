/*
 * Holds a response version number and list of day entries.
 */
package euso.astrosecrets.android.calendar;

import java.io.Serializable;
import java.util.List;

public class CycleResponse implements Serializable {

    public int version;
    public List<DayInfo> cycles;

}
