/*
 * Sends HTTP GET or form-encoded POST requests and returns the whole response body as UTF-8 text.
 * Both paths go through sendRequest, which opens the connection, installs a TLS socket factory
 * backed by LenientTrustManager for https, writes any body and checks the status. A code of -1
 * becomes IOException, and any code but 200 becomes HttpException holding the error body. The
 * response stream is closed in the callers' finally blocks.
 */
package euso.astrosecrets.android.date;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class HttpHelper {

    private static final String logTag = HttpHelper.class.getName();

    /**
     * An empty or null map still leaves a trailing question mark.
     */
    public static String buildUrl(String url, Map<String, String> params) {
        return url + "?" + encodeParams(params);
    }

    /**
     * Keys are appended as they are and only values are URL-encoded, in the map's iteration order:
     * q mapped to a b gives q=a+b.
     */
    public static String encodeParams(Map<String, String> params) {
        String queryString = "";
        try {
            if (params != null) {
                for (String key : params.keySet()) {
                    // Puts an ampersand before every pair except the first.
                    queryString += (queryString.length() == 0 ? "" : "&");
                    queryString += key + "=" + URLEncoder.encode(params.get(key), "UTF-8");
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Java requires UTF-8 support, so this branch is not reached in practice; if it were,
            // it would log and return what was built so far.
            Log.e(logTag, e.getMessage(), e);
        }
        return queryString;
    }

    public static String doGet(String url) throws HttpException, IOException {
        InputStream inputStream = null;
        try {
            inputStream = sendRequest(url, "GET", null, null);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            StreamUtils.copyStream(inputStream, outputStream);
            Log.d(logTag, "doGet: " + outputStream.size());
            return new String(outputStream.toByteArray(), "UTF-8");
        } finally {
            StreamUtils.closeQuietly(inputStream);
        }
    }

    public static String doPost(String url, Map<String, String> params) throws HttpException, IOException {
        InputStream inputStream = null;
        try {
            String queryString = encodeParams(params);
            // The body is turned into bytes up front, so its length is known when sendRequest sets
            // Content-Length.
            inputStream = sendRequest(url, "POST", new ByteArrayInputStream(
                    queryString.getBytes("UTF-8")), "application/x-www-form-urlencoded");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            StreamUtils.copyStream(inputStream, outputStream);
            Log.d(logTag, "doPost: " + outputStream.size());
            return new String(outputStream.toByteArray(), "UTF-8");
        } finally {
            StreamUtils.closeQuietly(inputStream);
        }
    }

    private static InputStream sendRequest(String urlString, String method, InputStream body,
                                    String contentType) throws HttpException, IOException {
        URL url = new URL(urlString);

        // The cast assumes an http or https URL.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(createSocketFactory());
        }

        connection.setRequestMethod(method);
        connection.setAllowUserInteraction(false);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        // Output is enabled only when there is a body to write, so GET requests are sent without
        // one.
        connection.setDoOutput(body != null);

        if (body != null) {
            connection.setRequestProperty("Content-Type", contentType);
            // available() on a ByteArrayInputStream is its full unread size, so this is the whole
            // body length.
            connection.setRequestProperty("Content-Length", String.valueOf(body.available()));
            OutputStream outputStream = connection.getOutputStream();
            StreamUtils.copyStream(body, outputStream);
            outputStream.flush();
        }

        // getResponseCode sends the request and returns -1 when the response is not valid HTTP.
        int responseCode = connection.getResponseCode();
        Log.d(logTag, "sendRequest: responseCode = " + responseCode);
        logHeaders(connection);
        if (responseCode == -1) {
            throw new IOException("Invalid response: " + responseCode);
        }

        if (responseCode != HttpURLConnection.HTTP_OK) {
            String errorBody = readError(connection);
            throw new HttpException(errorBody);
        } else {
            // The caller takes this stream and closes it.
            return connection.getInputStream();
        }
    }

    /**
     * Reads the server's error stream fully as UTF-8 and closes it.
     */
    private static String readError(HttpURLConnection connection) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = connection.getErrorStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            StreamUtils.copyStream(inputStream, outputStream);
            Log.d(logTag, "readError: " + outputStream.size());
            return new String(outputStream.toByteArray(), "UTF-8");
        } finally {
            StreamUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Builds a fresh TLS context for each request, with default key managers and randomness. Any
     * setup failure becomes an unchecked RuntimeException carrying only the message.
     */
    private static SSLSocketFactory createSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] {new LenientTrustManager()}, null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Logs each header with its values joined by semicolons. HttpURLConnection files the status
     * line under a null key, which is logged without a name.
     */
    private static void logHeaders(URLConnection connection) {
        Map<String, List<String>> headerFields = connection.getHeaderFields();

        for (String k : headerFields.keySet()) {
            String headerString = (k == null) ? "" : k + " = ";
            for (Iterator<String> i = headerFields.get(k).iterator(); i.hasNext(); ) {
                String headerTerm = i.next();
                headerString = headerString + headerTerm + (i.hasNext() ? "; " : "");
            }
            Log.d(logTag, "header: " + headerString);
        }
    }
}
