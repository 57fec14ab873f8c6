package euso.astrosecrets.android.calendar;

public class ProfileException extends Exception {

    private final int code;

    /**
     * Sets error message and code
     *
     * @param detailMessage exception message
     * @param code          exception code
     */
    public ProfileException(String detailMessage, int code) {
        super(detailMessage);
        this.code = code;
    }

    /**
     * Returns error code
     *
     * @return error code
     */
    public int getCode() {
        return code;
    }
}
