/*
 * Wraps the arrow sprite so Tooltip can flip and tint it, reporting the sprite's own width and
 * height as its size.
 */
package rs.lib.gl.ui;

import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Sprite;

/**
 * The arrow of a tooltip; its art points down, and it is flipped to point up.
 */
public class TooltipPointer extends DisplayObjectContainer {
    public final Sprite sprite;

    public TooltipPointer(Sprite sprite) {
        this.sprite = sprite;
        addChild(sprite);
    }

    public float getWidth() {
        return sprite.getWidth();
    }

    public float getHeight() {
        return sprite.getHeight();
    }
}
