/*
 * A mutable 2D point. The DisplayObject conversions fill one that is passed in as out, and also
 * return it.
 */
package rs.lib.mp.pixi;

public class Point {
    public float x;
    public float y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
