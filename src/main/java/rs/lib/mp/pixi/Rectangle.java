/*
 * A mutable axis-aligned rectangle kept as origin and size, with half-open containment, an overlap
 * test and in-place intersection. Every method goes through the getters and setters, so a subclass
 * that overrides them changes those results too.
 */
package rs.lib.mp.pixi;

public class Rectangle {
    private float x;
    private float y;
    private float width;
    private float height;

    public Rectangle() {
    }

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public void setX(float value) {
        x = value;
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        y = value;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float value) {
        width = value;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float value) {
        height = value;
    }

    public void set(float x, float y, float width, float height) {
        setX(x);
        setY(y);
        setWidth(width);
        setHeight(height);
    }

    public float getArea() {
        return getWidth() * getHeight();
    }

    public boolean contains(float px, float py) {
        // Containment is half-open: the right and bottom edges are outside, so (0,0,10,10)
        // contains 9.9 but not 10.
        return px >= getX() && py >= getY() && px < getX() + getWidth() && py < getY() + getHeight();
    }

    /** An empty world clip rect means no clip, so two empty rectangles count as overlapping. */
    public boolean intersects(Rectangle r) {
        // If just one of the two is empty, the edge test still runs, so a zero-size rect at (5,5)
        // counts as overlapping (0,0,10,10).
        if (getArea() <= 0 && r.getArea() <= 0) return true;
        return r.getX() < getX() + getWidth() && getX() < r.getX() + r.getWidth()
            && r.getY() < getY() + getHeight() && getY() < r.getY() + r.getHeight();
    }

    /** Shrinks this rectangle to its overlap with r, or to nothing. */
    public void intersect(Rectangle r) {
        // (0,0,10,10) intersected with (5,5,10,10) gives (5,5,5,5). Disjoint rects clamp to zero
        // width or height rather than going negative.
        float left = Math.max(getX(), r.getX());
        float top = Math.max(getY(), r.getY());
        float right = Math.min(getX() + getWidth(), r.getX() + r.getWidth());
        float bottom = Math.min(getY() + getHeight(), r.getY() + r.getHeight());
        set(left, top, Math.max(0f, right - left), Math.max(0f, bottom - top));
    }

    @Override
    public String toString() {
        return "[" + getX() + ", " + getY() + ", " + getWidth() + ", " + getHeight() + "]";
    }
}
