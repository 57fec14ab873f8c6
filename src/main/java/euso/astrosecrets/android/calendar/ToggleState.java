package euso.astrosecrets.android.calendar;

import java.io.Serializable;

public abstract class ToggleState implements Serializable {

    private boolean assigned = false;
    private boolean value = false;

    /**
     * Sets value
     *
     * @param value new value
     */
    public void setValue(boolean value) {
        assigned = true;
        this.value = value;
    }

    /**
     * Whether value was assigned
     *
     * @return true if value was assigned
     */
    public boolean isPresent() {
        return assigned || value;
    }

    /**
     * Gets value
     *
     * @return toggle value
     */
    public boolean getValue() {
        return this.value;
    }
}
