/*
 * Checked exception holding the error response body that HttpHelper reads when the status is not
 * 200.
 */
package euso.astrosecrets.android.date;

public class HttpException extends Exception {
    private final String body;

    public HttpException(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
