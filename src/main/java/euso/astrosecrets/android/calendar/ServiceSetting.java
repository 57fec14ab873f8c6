/*
 * One key/value record of the astro_service table, grouped by service type.
 */
package euso.astrosecrets.android.calendar;

import android.content.ContentValues;

public class ServiceSetting extends CalendarRecord {

    public String key;
    public int serviceType;
    public String value;

    @Override
    public String getWhereClause() {
        // Quotes key as a text literal; for example key "k" and type 1 give "key='k' AND
        // service_type=1".
        return "key='" + key + "' AND service_type=" + serviceType;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        cv.put("service_type", serviceType);
        return cv;
    }

    @Override
    public String getTableName() {
        return "astro_service";
    }
}
