/*
 * Picks the skin from the focused flag and keeps it as the bottom child, then passes the pressed
 * flag to it when it is a ButtonSkin. setFocused and setPressed change their flag, update the skin
 * and then call their hook, so subclasses see the new state. layoutSkin stretches the skin to the
 * control's size, once that size is known.
 */
package rs.lib.gl.ui;

import rs.lib.mp.gl.display.GlSizedObject;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.SizedObject;

/**
 * A control drawn over a skin: the focused skin while it has focus, else the default one. The skin
 * is its bottom child, stretched to its size, and follows its pressed state.
 */
public class SkinnedControl extends Control {
    private DisplayObject defaultSkin;
    private DisplayObject focusedSkin;
    private DisplayObject currentSkin;
    private boolean focusable;
    private boolean focused;
    private boolean pressed;

    public DisplayObject getDefaultSkin() {
        return defaultSkin;
    }

    public void setDefaultSkin(DisplayObject value) {
        defaultSkin = value;
        updateSkin();
    }

    public DisplayObject getFocusedSkin() {
        return focusedSkin;
    }

    public void setFocusedSkin(DisplayObject value) {
        focusedSkin = value;
        updateSkin();
    }

    public DisplayObject getSkin() {
        return currentSkin;
    }

    public boolean isFocusable() {
        return focusable;
    }

    public void setFocusable(boolean value) {
        // Only stored here; nothing in this class reads it.
        focusable = value;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean value) {
        if (focused == value) return;
        focused = value;
        // Swaps the skin before the hook, so the hook sees the skin for the new focus.
        updateSkin();
        doFocusedChange();
    }

    protected void doFocusedChange() {
    }

    public boolean isPressed() {
        return pressed;
    }

    protected void setPressed(boolean value) {
        if (pressed == value) return;
        pressed = value;
        // Only a ButtonSkin follows the pressed state; other skins stay as they are.
        if (currentSkin instanceof ButtonSkin) ((ButtonSkin) currentSkin).setPressed(value);
        doPressedChange();
    }

    protected void doPressedChange() {
    }

    /** The skin to show now, or null for none. */
    protected DisplayObject selectSkin() {
        return focused && focusedSkin != null ? focusedSkin : defaultSkin;
    }

    protected void updateSkin() {
        DisplayObject skin = selectSkin();
        // The same skin again is left as it is, with no removal or relayout.
        if (skin == currentSkin) return;
        // The old skin is removed only if it is still this control's child.
        if (currentSkin != null && currentSkin.parent == this) removeChild(currentSkin);
        currentSkin = skin;
        if (skin == null) return;
        // Syncing before adding keeps a focus swap during a press showing pressed.
        if (skin instanceof ButtonSkin) ((ButtonSkin) skin).setPressed(pressed);
        // Index 0 draws the skin beneath the label, the icon and any other content.
        addChildAt(skin, 0);
        // Invalidates so the next layout stretches the new skin.
        invalidate();
    }

    @Override
    protected void doLayout() {
        layoutSkin();
    }

    protected void layoutSkin() {
        DisplayObject skin = currentSkin;
        // A NaN size leaves the skin at its own size.
        if (skin instanceof SizedObject && !Float.isNaN(getWidth()) && !Float.isNaN(getHeight())) {
            ((SizedObject) skin).setSize(getWidth(), getHeight());
            if (skin instanceof GlSizedObject) ((GlSizedObject) skin).validate();
        }
    }
}
