/*
 * copyStream moves bytes in 8192-byte chunks until the end of input, without closing or flushing
 * either stream. closeQuietly closes a stream, skips null and logs failures instead of throwing
 * them.
 */
package euso.astrosecrets.android.date;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    private static final String logTag = StreamUtils.class.getName();

    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1)
            output.write(buffer, 0, bytesRead);
    }

    public static void closeQuietly(Closeable stream) {
        if(stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                Log.e(logTag, e.getMessage(), e);
            }
        }
    }
}
