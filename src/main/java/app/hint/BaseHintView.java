/*
 * Leaves isActive and start to each concrete hint.
 */
package app.hint;

import rs.lib.gl.ui.UiControl;

/**
 * A hint over the landscape screen: active while it has something to tell, started by its host.
 */
public abstract class BaseHintView extends UiControl {
    public abstract boolean isActive();

    public abstract void start();
}
