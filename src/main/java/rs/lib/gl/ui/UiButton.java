/*
 * Adds theme-key names to Button: setAlphaTarget and setColorTarget forward to the content alpha
 * and colour keys, and setSkin only records a name for getSkinName.
 */
package rs.lib.gl.ui;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

/**
 * A button whose skin, content alpha and colour are named by theme keys; events is its action
 * signal.
 */
public class UiButton extends Button {
    public static final String SKIN_DEFAULT = "default";
    /**
     * This is the same object as onAction, so listeners added under either name hear the same
     * actions.
     */
    public final EventDispatcher<Event> events = onAction;
    public boolean toggleable;
    private String skinName;

    public String getSkinName() {
        return skinName;
    }

    public void setSkin(String name) {
        skinName = name;
    }

    public void setAlphaTarget(String key) {
        setContentAlphaKey(key);
    }

    public void setColorTarget(String key) {
        setContentColorKey(key);
    }
}
