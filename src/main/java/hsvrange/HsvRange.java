/*
 * Holds the lower and upper offsets, per channel, around a touched colour for a range of 0 to 100;
 * the constructor fills them through HsvRangeCalculator.
 */
package hsvrange;

/**
 * How far a colour may be from the touched one, per channel (0 hue in degrees, 1 saturation,
 * 2 value in percent), for the given range from 0 to 100.
 */
public class HsvRange {
    private final float[] min = new float[3];
    private final float[] max = new float[3];
    private int range;

    public HsvRange(int range) {
        setRange(range);
        HsvRangeCalculator.update(this);
    }

    /**
     * Only stores the range; the bounds stay as they were until HsvRangeCalculator.update runs
     * again.
     */
    public void setRange(int range) {
        this.range = range;
    }

    public int getRange() {
        return range;
    }

    /**
     * Returns the live array that the calculator writes into.
     */
    public float[] getMin() {
        return min;
    }

    public float[] getMax() {
        return max;
    }
}
