// Stand-in for the store billing client's result (response code and message), written from its callers.
package euso.a.a;

public class BillingResult {
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == RESPONSE_OK;
    }

    public boolean isCancelled() {
        return response == RESPONSE_USER_CANCELED;
    }

    public boolean isError() {
        return !isSuccess() && !isCancelled();
    }

    @Override
    public String toString() {
        return "BillingResult: " + response + " " + message;
    }
}
