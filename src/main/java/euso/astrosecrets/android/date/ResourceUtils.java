/*
 * Looks up one entry of an array resource by index. It returns null or -1 when the index is past
 * the end or the lookup throws; a thrown error is logged.
 */
package euso.astrosecrets.android.date;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;

public class ResourceUtils {

    private static final String logTag = ResourceUtils.class.getName();

    public static String getStringArrayItem(Context context, int arrayResourceId, int index) {
        String str = null;
        try {
            String[] strings = context.getResources().getStringArray(arrayResourceId);
            // A negative index passes this check, throws and is caught, so null is returned.
            if (strings.length > index) {
                str = strings[index];
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        return str;
    }

    public static int getResourceIdAt(Context context, int arrayResourceId, int index) {
        int resourceId = -1;
        try {
            TypedArray array = context.getResources().obtainTypedArray(arrayResourceId);
            // getResourceId yields -1 when the entry is not a resource reference; the TypedArray
            // is recycled after the read.
            if (array.length() > index) {
                resourceId = array.getResourceId(index, -1);
            }
            array.recycle();
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        return resourceId;
    }
}
