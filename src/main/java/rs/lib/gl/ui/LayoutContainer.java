/*
 * Auto size is on from construction, so the container always takes the size its layout reports.
 */
package rs.lib.gl.ui;

import layout.Layout;
import rs.lib.mp.pixi.DisplayObject;

/**
 * A container that lays its children out and takes their size, tinting them all with one colour.
 */
public class LayoutContainer extends Container {
    public LayoutContainer(Layout layout) {
        super(layout);
        setAutoSize(true);
    }

    public void setColorLight(int color) {
        // Only direct children are tinted; nested ones keep their colour.
        for (DisplayObject child : getChildren()) {
            child.setColor(color);
        }
    }
}
