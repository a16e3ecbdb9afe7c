/*
 * Extends Rectangle with the two split coordinates of a nine-slice region. Both start at -1, and
 * this class only stores and returns them.
 */
package rs.lib.mp.pixi;

/**
 * A rectangle of a texture or of the screen. An atlas region may carry the split of its nine-slice
 * grid.
 */
public class Frame extends Rectangle {
    private int splitX = -1;
    private int splitY = -1;

    public Frame() {
    }

    public Frame(float x, float y, float width, float height) {
        super(x, y, width, height);
    }

    public Frame(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public int getSplitX() {
        return splitX;
    }

    public void setSplitX(int value) {
        splitX = value;
    }

    public int getSplitY() {
        return splitY;
    }

    public void setSplitY(int value) {
        splitY = value;
    }
}
