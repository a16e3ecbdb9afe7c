/*
 * Size changes go through setSizeInternal, which dispatches onResize, and setSize also
 * invalidates. updateTransform validates a dirty object only while it is on a stage, and joining a
 * stage validates at once, so layout runs before the first draw there. Visibility and stage
 * membership together drive contentVisible, whose hooks subclasses override.
 */
package rs.lib.mp.gl.display;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.pixi.SizedObject;

/**
 * A container with a size it lays its children out in. A change of size or an invalidate marks the
 * layout dirty; validate (or apply) runs doLayout once until the next change. Width and height
 * start as NaN, meaning not set. A frame lays out an invalid object on the stage before drawing it.
 */
public class GlSizedObject extends RsBox implements SizedObject {
    public final EventDispatcher<Event> onResize = new EventDispatcher<>();
    public final EventDispatcher<Event> onVisibleChange = new EventDispatcher<>();
    private final EventDispatcher<Event> onAfterLayout = new EventDispatcher<>();
    private float width = Float.NaN;
    private float height = Float.NaN;
    private boolean invalid = true;
    private boolean contentVisible;
    private boolean contentPlay;

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public void setWidth(float value) {
        // The current height is kept as it is, and it may still be NaN.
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
        if (setSizeInternal(width, height)) invalidate();
    }

    /** Takes a size measured by the layout itself, so it does not ask for another layout. */
    protected boolean setSizeInternal(float width, float height) {
        // Float.compare treats NaN as equal to NaN, so setting an unset size to NaN again is no
        // change and sends no resize.
        if (Float.compare(this.width, width) == 0 && Float.compare(this.height, height) == 0) return false;
        this.width = width;
        this.height = height;
        // A null dispatch gives listeners that take an Event a plain Event.
        onResize.dispatch(null);
        return true;
    }

    public void setSize(int width, int height) {
        setSize((float) width, (float) height);
    }

    @Override
    public void invalidate() {
        invalid = true;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void validate() {
        if (!invalid) return;
        // The flag is cleared before doLayout, so an invalidate made during the layout leaves the
        // object dirty for the next validate.
        invalid = false;
        doLayout();
        onAfterLayout.dispatch(null);
    }

    public EventDispatcher<Event> getOnAfterLayout() {
        return onAfterLayout;
    }

    @Override
    public void setVisible(boolean value) {
        // Same-value calls return early, so onVisibleChange fires only on real changes.
        if (isVisible() == value) return;
        super.setVisible(value);
        updateContentVisible();
        onVisibleChange.dispatch(null);
    }

    @Override
    public void updateTransform() {
        // An invalid object off the stage stays unlaid until it is added.
        if (invalid && isOnStage()) validate();
        super.updateTransform();
    }

    public void apply() {
        validate();
    }

    public boolean isContentVisible() {
        return contentVisible;
    }

    public void setContentVisible(boolean value) {
        // The hooks run only on a real change.
        if (contentVisible == value) return;
        contentVisible = value;
        doContentVisible(value);
    }

    protected void doContentVisible(boolean value) {
    }

    public boolean isContentPlay() {
        return contentPlay;
    }

    public void setContentPlay(boolean value) {
        if (contentPlay == value) return;
        contentPlay = value;
        doContentPlay(value);
    }

    protected void doContentPlay(boolean value) {
    }

    /**
     * Makes the object's children; a subclass says when.
     */
    protected void createChildren() {
    }

    protected void doLayout() {
    }

    /** The content shows while this object is visible and on a stage. */
    private void updateContentVisible() {
        setContentVisible(isVisible() && getStage() != null);
    }

    @Override
    protected void doStageAdded() {
        updateContentVisible();
        // Validating on arrival gives the first frame on this stage a finished layout.
        validate();
    }

    @Override
    protected void doStageRemoved() {
        // Leaving the stage hides the content even while the object itself stays visible.
        setContentVisible(false);
    }
}
