/*
 * Looks up a value by linear interpolation between points that are scanned in order, so the array
 * must be sorted by key.
 */
package rs.lib.mp.interpolator;

public class Interpolator {
    protected final InterpolationPoint[] points;

    protected Interpolator(InterpolationPoint[] points) {
        this.points = points;
    }

    /**
     * The value at the given key, linear between the two points around it and constant beyond the ends.
     */
    public float get(float key) {
        int i = indexAfter(key);
        if (i == 0) return points[0].value;
        if (i == points.length) return points[points.length - 1].value;
        InterpolationPoint a = points[i - 1];
        InterpolationPoint b = points[i];
        // With points (0,0) and (10,100) and key 4, i is 1, giving 0 + 100 * 4 / 10 = 40.
        return a.value + (b.value - a.value) * (key - a.key) / (b.key - a.key);
    }

    /**
     * Returns the index of the first point whose key exceeds key, or the array length if none
     * does.
     */
    protected int indexAfter(float key) {
        int i = 0;
        while (i < points.length && points[i].key <= key) i++;
        return i;
    }
}
