/*
 * Holds a skin's pressed and highlighted flags and calls updateState only when one of them really
 * changes. The four highlight methods are aliases over the one flag; subclasses redraw in
 * updateState.
 */
package rs.lib.gl.ui;

import rs.lib.mp.gl.display.GlSizedObject;

/**
 * The look of a control behind its content, with a pressed state and a highlight that draws the
 * user's attention to the control.
 */
public class ButtonSkin extends GlSizedObject {
    private boolean pressed;
    private boolean highlighted;

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean value) {
        if (pressed == value) return;
        pressed = value;
        updateState();
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void highlight() {
        setHighlighted(true);
    }

    public void unhighlight() {
        setHighlighted(false);
    }

    public void startHighlight() {
        setHighlighted(true);
    }

    public void stopHighlight() {
        setHighlighted(false);
    }

    private void setHighlighted(boolean value) {
        if (highlighted == value) return;
        highlighted = value;
        updateState();
    }

    /**
     * Called after each real change of either flag; empty here.
     */
    protected void updateState() {
    }
}
