package rs.lib.mp.gl.display;

import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.SizedObject;

/**
 * A container with a size it lays its children out in. A change of size or an invalidate marks the
 * layout dirty; validate (or apply) runs doLayout once until the next change. Width and height
 * start as NaN, meaning not set.
 */
public class GlSizedObject extends DisplayObjectContainer implements SizedObject {
    private float width = Float.NaN;
    private float height = Float.NaN;
    private boolean invalid = true;
    private boolean contentVisible = true;
    private boolean childrenCreated;

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public void setWidth(float value) {
        setSize(value, height);
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public void setHeight(float value) {
        setSize(width, value);
    }

    @Override
    public void setSize(float width, float height) {
        if (Float.compare(this.width, width) == 0 && Float.compare(this.height, height) == 0) return;
        this.width = width;
        this.height = height;
        invalidate();
    }

    public void setSize(int width, int height) {
        setSize((float) width, (float) height);
    }

    public void invalidate() {
        invalid = true;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void validate() {
        if (!childrenCreated) {
            childrenCreated = true;
            createChildren();
        }
        if (!invalid) return;
        invalid = false;
        doLayout();
    }

    public void apply() {
        validate();
    }

    public boolean isContentVisible() {
        return contentVisible;
    }

    public void setContentVisible(boolean value) {
        if (contentVisible == value) return;
        contentVisible = value;
        doContentVisible(value);
    }

    protected void doContentVisible(boolean value) {
    }

    protected void createChildren() {
    }

    protected void doLayout() {
    }

    @Override
    protected void doStageAdded() {
        validate();
    }
}
