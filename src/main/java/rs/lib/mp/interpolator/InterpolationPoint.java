/*
 * A fixed key and value pair for Interpolator; the int constructor stores a colour converted to
 * float.
 */
package rs.lib.mp.interpolator;

public class InterpolationPoint {
    public final float key;
    public final float value;

    public InterpolationPoint(float key, float value) {
        this.key = key;
        this.value = value;
    }

    public InterpolationPoint(float key, int color) {
        this(key, (float) color);
    }
}
