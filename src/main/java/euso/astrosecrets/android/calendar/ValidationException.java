/*
 * Checked exception carrying a message for the user and a recoverable flag, which CycleTracker
 * sets for each failed check.
 */
package euso.astrosecrets.android.calendar;

public class ValidationException extends Exception {
    private final boolean recoverable;

    public ValidationException(String message, boolean recoverable) {
        super(message);
        this.recoverable = recoverable;
    }

    public boolean isRecoverable() {
        return recoverable;
    }
}
