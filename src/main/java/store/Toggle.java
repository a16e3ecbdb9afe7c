/*
 * Mutable boolean flag with a getter and setter; it starts from the value passed to the
 * constructor.
 */
package store;

/**
 * An on/off setting of a landscape context.
 */
public class Toggle {
    private boolean enabled;

    public Toggle(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }
}
