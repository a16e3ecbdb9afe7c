/*
 * Blends between rgb colours stored as point values, using Interpolator's points and indexAfter to
 * find the pair around a key.
 */
package rs.lib.mp.color;

import rs.lib.mp.interpolator.InterpolationPoint;
import rs.lib.mp.interpolator.Interpolator;

public abstract class ColorInterpolator extends Interpolator {
    protected ColorInterpolator(InterpolationPoint[] points) {
        super(points);
    }

    /**
     * The rgb colour at the given key, each channel linear between the two points around it.
     */
    public int getColor(float key) {
        int i = indexAfter(key);
        // An index of 0 or points.length means no pair surrounds the key, so that end's colour is
        // returned.
        if (i == 0) return (int) points[0].value;
        if (i == points.length) return (int) points[points.length - 1].value;
        InterpolationPoint a = points[i - 1];
        InterpolationPoint b = points[i];
        float t = (key - a.key) / (b.key - a.key);
        int from = (int) a.value;
        int to = (int) b.value;
        int color = 0;
        // Only the three low bytes are blended, so any alpha byte is dropped. Example: a channel
        // going from 0 to 200 at t 0.25 gives 50.
        for (int shift = 0; shift <= 16; shift += 8) {
            int ca = (from >> shift) & 0xff;
            int cb = (to >> shift) & 0xff;
            color |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return color;
    }
}
