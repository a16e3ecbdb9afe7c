/*
 * Fills an HsvRange's bounds as symmetric offsets from its range.
 */
package hsvrange;

public class HsvRangeCalculator {
    /**
     * The full spread of each channel: hue, saturation, value.
     */
    private static final float[] FULL = {180f, 1f, 100f};

    /**
     * Sets each channel's bounds to the range's share of the channel's full spread, below and above
     * the touched colour.
     */
    public static void update(HsvRange bounds) {
        for (int i = 0; i < 3; i++) {
            // Example: range 20 gives ±36 for hue, ±0.2 for saturation and ±20 for value.
            float delta = FULL[i] * bounds.getRange() / 100f;
            bounds.getMin()[i] = -delta;
            bounds.getMax()[i] = delta;
        }
    }
}
