/*
 * Puts the icon and then the label into an auto-sized layout container. Changing the gap or the
 * text invalidates it, so it takes its new size on the next layout.
 */
package rs.lib.gl.ui;

import app.text.TextField;
import layout.Layout;
import rs.lib.mp.pixi.Sprite;

/**
 * An icon beside (or above, with a vertical layout) its text, gap apart.
 */
public class IconLabel extends LayoutContainer {
    private final TextField label;

    public IconLabel(Sprite icon, TextField label) {
        super(new Layout());
        this.label = label;
        addChild(icon);
        addChild(label);
    }

    public void setGap(float value) {
        getLayout().setGap(value);
        invalidate();
    }

    public void setText(String text) {
        label.setText(text);
        invalidate();
    }
}
