/*
 * Positions the visible children of a container along one line and returns the area they cover as
 * {width, height}. Subclasses fix the orientation and set the protected align. Any orientation
 * other than HORIZONTAL lays the children out top to bottom.
 */
package layout;

import java.util.ArrayList;

import rs.lib.mp.gl.display.GlSizedObject;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.SizedObject;

/**
 * Places a container's visible children one after another, left to right (orientation 1) or top
 * to bottom (orientation 2), spacing apart, and aligns them across: at the start, or centred when
 * the align is CENTER or HORIZONTAL_CENTER. apply() returns the size the children take.
 */
public class Layout {
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 2;
    /**
     * CENTER shares the value 2 with VERTICAL; only the align field is ever compared with it.
     */
    public static final int CENTER = 2;
    public static final int HORIZONTAL_CENTER = 5;

    private int orientation = HORIZONTAL;
    private float spacing;
    protected int align;

    public void setOrientation(int value) {
        orientation = value;
    }

    public void setSpacing(float value) {
        spacing = value;
    }

    public void setGap(float value) {
        spacing = value;
    }

    public float[] apply(ArrayList<DisplayObject> children) {
        boolean horizontal = orientation == HORIZONTAL;
        float along = 0;
        float across = 0;
        ArrayList<DisplayObject> shown = new ArrayList<>();
        for (DisplayObject child : children) {
            if (!child.isVisible()) continue;
            // Validating first brings the child's size up to date before it is measured.
            if (child instanceof GlSizedObject) ((GlSizedObject) child).validate();
            shown.add(child);
            across = Math.max(across, horizontal ? height(child) : width(child));
        }
        // Take a horizontal layout, spacing 10, widths 40 and 60, heights 20 and 30, align CENTER.
        // across is 30, the first child goes to (0, 5), the second to (50, 0), and along ends at
        // 120.
        for (DisplayObject child : shown) {
            float free = across - (horizontal ? height(child) : width(child));
            float offset = align == CENTER || align == HORIZONTAL_CENTER ? free / 2 : 0;
            if (horizontal) {
                child.setX(along);
                child.setY(offset);
            } else {
                child.setX(offset);
                child.setY(along);
            }
            along += (horizontal ? width(child) : height(child)) + spacing;
        }
        // The spacing after the last child is taken back, so the example returns {110, 30}; with
        // no visible children the result is {0, 0}.
        if (!shown.isEmpty()) along -= spacing;
        return horizontal ? new float[]{along, across} : new float[]{across, along};
    }

    /**
     * A child that is not a SizedObject, or that reports NaN, counts as 0 in size.
     */
    private static float width(DisplayObject child) {
        float w = child instanceof SizedObject ? ((SizedObject) child).getWidth() : 0;
        return Float.isNaN(w) ? 0 : w;
    }

    private static float height(DisplayObject child) {
        float h = child instanceof SizedObject ? ((SizedObject) child).getHeight() : 0;
        return Float.isNaN(h) ? 0 : h;
    }
}
