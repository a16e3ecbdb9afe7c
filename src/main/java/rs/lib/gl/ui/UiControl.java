/*
 * Widens hit testing for small controls to a minimum touch size.
 */
package rs.lib.gl.ui;

import rs.lib.mp.gl.display.GlSizedObject;

/**
 * A sized UI element. Its touch area is at least minTouchWidth x minTouchHeight, centred on it,
 * even where it draws smaller.
 */
public class UiControl extends GlSizedObject {
    public float minTouchWidth;
    public float minTouchHeight;

    @Override
    public boolean hitTest(float x, float y) {
        float w = Float.isNaN(getWidth()) ? 0f : getWidth();
        float h = Float.isNaN(getHeight()) ? 0f : getHeight();
        float dx = Math.max(0f, minTouchWidth - w) / 2f;
        float dy = Math.max(0f, minTouchHeight - h) / 2f;
        // Outside the widened area the inherited test decides; inside it, only the masks do.
        // Example: width 20 and minTouchWidth 44 give dx 12, so x from -12 up to below 32 counts.
        if (x < -dx || y < -dy || x >= w + dx || y >= h + dy) return super.hitTest(x, y);
        return isInsideMasks(x, y);
    }
}
