/*
 * Keeps a node's local position, pivot, rotation, scale, alpha, visibility, clip and colour
 * transform, and caches the world values derived from them through the parent chain. Setters only
 * raise this node's own dirty flags. Each world getter recomputes when its flag is up, reading the
 * parent's world value first, which recurses upward as needed. updateTransform forces all of these
 * and then runs the per-frame hook; it reads the parent's colour composite as it stands, so
 * parents must update first. Hit testing combines a hit rect with ancestor masks, and stage, add,
 * remove and dispose calls end in protected hooks.
 */
package rs.lib.mp.pixi;

import core.Clock;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.thread.ThreadController;

/**
 * A node of the display tree. Its world transform, alpha, visibility and clip rect are derived from
 * the parent's on demand, after the node or an ancestor invalidates them.
 */
public class DisplayObject {
    public String name;
    public DisplayObjectContainer parent;
    /**
     * Every event passed to motion is dispatched here, and the tap helpers attach their listeners
     * to it.
     */
    public final EventDispatcher<PixiEvent> onMotion = new EventDispatcher<>();

    private Object data;
    private float x;
    private float y;
    private float pivotX;
    private float pivotY;
    private float rotation;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float alpha = 1f;
    /**
     * Starts as NaN; this class only stores and returns it, and setting it invalidates nothing.
     */
    private float pseudoZ = Float.NaN;
    private boolean visible = true;
    private boolean renderable = true;
    private boolean updateEnabled;
    private boolean interactive;
    /**
     * Written from outside through setHit; TapListener reads it to tell whether a release landed
     * on the object.
     */
    private boolean hit;
    private boolean disposed;
    /**
     * White by default. The base setter only stores it, while Sprite also writes it into the
     * colour transform.
     */
    private int color = 0xffffff;
    private Stage stage;
    private DisplayObject mask;
    private Rectangle clipRect;
    private Frame hitRect;
    private float[] colorTransform;
    /**
     * This may be the same array as colorTransform, the same array as the parent's composite, or
     * compositeBuffer, so writing into it can change another node's colours.
     */
    private float[] compositeColorTransform;
    /**
     * Holds the product of the own and parent transforms; it is allocated once, the first time
     * both exist, and reused after that.
     */
    private float[] compositeBuffer;

    /**
     * All flags start raised, so the first read of each world value computes it.
     */
    protected boolean isColorTransformInvalid = true;
    private boolean worldAlphaInvalid = true;
    private boolean worldClipRectInvalid = true;
    private boolean worldTransformInvalid = true;
    private boolean worldVisibleInvalid = true;

    /** a, b, tx, c, d, ty: x' = a*x + b*y + tx, y' = c*x + d*y + ty */
    private final float[] worldTransform = new float[]{1f, 0f, 0f, 0f, 1f, 0f};
    /**
     * Each cached value below is valid only while its flag is down.
     */
    private float worldAlpha = 1f;
    private boolean worldVisible = true;
    private final Rectangle worldClipRect = new Rectangle();

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public float getX() {
        return x;
    }

    public void setX(float value) {
        if (x == value) return;
        x = value;
        invalidateWorldTransform(false);
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        if (y == value) return;
        y = value;
        invalidateWorldTransform(false);
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float value) {
        // Unlike setX, setY and setAlpha, the pivot, rotation and scale setters have no equality
        // check, so every call raises the flags.
        pivotX = value;
        invalidateWorldTransform(false);
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float value) {
        pivotY = value;
        invalidateWorldTransform(false);
    }

    public float getRotation() {
        return rotation;
    }

    /** In radians. */
    public void setRotation(float value) {
        rotation = value;
        invalidateWorldTransform(false);
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float value) {
        scaleX = value;
        invalidateWorldTransform(false);
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float value) {
        scaleY = value;
        invalidateWorldTransform(false);
    }

    public float getScale() {
        // Returns scaleX only, so after different setScaleX and setScaleY calls it says nothing
        // about y.
        return scaleX;
    }

    public void setScale(float value) {
        scaleX = value;
        scaleY = value;
        invalidateWorldTransform(false);
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        if (alpha == value) return;
        alpha = value;
        // Only this node's alpha flag is raised here.
        invalidateWorldAlpha();
    }

    public float getPseudoZ() {
        return pseudoZ;
    }

    public void setPseudoZ(float value) {
        pseudoZ = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean getVisible() {
        return isVisible();
    }

    public void setVisible(boolean value) {
        if (visible == value) return;
        visible = value;
        invalidateWorldVisible();
    }

    public boolean isRenderable() {
        return renderable;
    }

    public void setRenderable(boolean value) {
        renderable = value;
    }

    /** When set, doUpdateTransform runs on every frame's transform update. */
    public boolean isUpdateEnabled() {
        return updateEnabled;
    }

    public void setUpdateEnabled(boolean value) {
        updateEnabled = value;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public boolean getInteractive() {
        return interactive;
    }

    public void setInteractive(boolean value) {
        interactive = value;
    }

    /** True while the pointer of the current gesture is over this object. */
    public boolean isHit() {
        return hit;
    }

    public void setHit(boolean value) {
        hit = value;
    }

    public Frame getHitRect() {
        return hitRect;
    }

    public void setHitRect(Frame value) {
        hitRect = value;
    }

    public DisplayObject getMask() {
        return mask;
    }

    public void setMask(DisplayObject value) {
        mask = value;
    }

    public Rectangle getClipRect() {
        return clipRect;
    }

    public void setClipRect(Rectangle value) {
        clipRect = value;
        // Flags the world clip without touching the transform.
        invalidateWorldClipRect();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        color = value;
    }

    public float[] getColorTransform() {
        return colorTransform;
    }

    public void setColorTransform(float[] value) {
        colorTransform = value;
        // Recomputes the composite at once, against the parent's current composite.
        applyColorTransform();
    }

    /** The own colour transform, created as identity on first request; apply it with applyColorTransform. */
    public float[] requestColorTransform() {
        if (colorTransform == null) {
            // Later calls return this same array, so edits made to it persist until they are
            // applied.
            colorTransform = ColorUtils.newColorTransform();
        }
        return colorTransform;
    }

    public void applyColorTransform() {
        // Runs immediately rather than waiting for updateTransform; Sprite's override then copies
        // the result into its corners.
        updateColorTransform();
    }

    public float[] getCompositeColorTransform() {
        return compositeColorTransform;
    }

    protected void setCompositeColorTransform(float[] value) {
        compositeColorTransform = value;
    }

    public void invalidateColorTransform() {
        isColorTransformInvalid = true;
    }

    /** Own transform times the parent's composite, or whichever of the two exists. */
    public void updateColorTransform() {
        float[] parentCT = parent == null ? null : parent.getCompositeColorTransform();
        if (parentCT == null || colorTransform == null) {
            // With only one of the two present, the composite is that very array, not a copy, so
            // edits to colorTransform show without a recompute. With neither present, the
            // composite is null.
            compositeColorTransform = colorTransform == null ? parentCT : colorTransform;
        } else {
            if (compositeBuffer == null) compositeBuffer = ColorUtils.newColorTransform();
            // Writes the product into the reused buffer, replacing the previous composite in
            // place.
            ColorUtils.multiplyColorTransforms(colorTransform, parentCT, compositeBuffer);
            compositeColorTransform = compositeBuffer;
        }
        isColorTransformInvalid = false;
    }

    public boolean isWorldAlphaInvalid() {
        return worldAlphaInvalid;
    }

    public boolean isWorldClipRectInvalid() {
        return worldClipRectInvalid;
    }

    public boolean isWorldTransformInvalid() {
        return worldTransformInvalid;
    }

    public boolean isWorldVisibleInvalid() {
        return worldVisibleInvalid;
    }

    public void invalidateWorldAlpha() {
        worldAlphaInvalid = true;
    }

    public void invalidateWorldClipRect() {
        worldClipRectInvalid = true;
    }

    public void invalidateWorldTransform(boolean forced) {
        worldTransformInvalid = true;
        // The clip depends on the world transform, so it is marked stale as well.
        worldClipRectInvalid = true;
    }

    public void invalidateWorldVisible() {
        worldVisibleInvalid = true;
    }

    public float[] getWorldTransform() {
        if (worldTransformInvalid) {
            float cos = (float) Math.cos(rotation);
            float sin = (float) Math.sin(rotation);
            // The local matrix is rotation times scale: the first column is scaled by scaleX and
            // the second by scaleY.
            float a = cos * scaleX;
            float b = -sin * scaleY;
            float c = sin * scaleX;
            float d = cos * scaleY;
            // The translation keeps the pivot on x,y. With scale 2, pivot (10,0) and x 100, a is 2
            // and tx is 80, so local 10 lands on 100.
            float tx = x - (a * pivotX + b * pivotY);
            float ty = y - (c * pivotX + d * pivotY);
            float[] w = worldTransform;
            if (parent == null) {
                w[0] = a;
                w[1] = b;
                w[2] = tx;
                w[3] = c;
                w[4] = d;
                w[5] = ty;
            } else {
                // The parent's world transform is read first, which recomputes up the chain if it
                // is stale; the result is parent times local.
                float[] p = parent.getWorldTransform();
                w[0] = p[0] * a + p[1] * c;
                w[1] = p[0] * b + p[1] * d;
                w[2] = p[0] * tx + p[1] * ty + p[2];
                w[3] = p[3] * a + p[4] * c;
                w[4] = p[3] * b + p[4] * d;
                w[5] = p[3] * tx + p[4] * ty + p[5];
            }
            worldTransformInvalid = false;
        }
        // Returns the live cache, not a copy. Writing into it alters the cached transform, and the
        // next recompute overwrites it.
        return worldTransform;
    }

    public float getWorldAlpha() {
        if (worldAlphaInvalid) {
            // Alpha multiplies down the chain: a parent world alpha of 0.5 and an own alpha of 0.4
            // give 0.2.
            worldAlpha = parent == null ? alpha : parent.getWorldAlpha() * alpha;
            worldAlphaInvalid = false;
        }
        return worldAlpha;
    }

    public boolean isWorldVisible() {
        if (worldVisibleInvalid) {
            // When visible is false, the parent is not consulted at all.
            worldVisible = visible && (parent == null || parent.isWorldVisible());
            worldVisibleInvalid = false;
        }
        return worldVisible;
    }

    /** The clip in stage pixels; an empty rectangle means no clip. */
    public Rectangle getWorldClipRect() {
        if (worldClipRectInvalid) {
            Rectangle parentClip = parent == null ? null : parent.getWorldClipRect();
            Rectangle r = worldClipRect;
            if (clipRect == null) {
                // With neither an own nor a parent clip, the result is an empty rect, meaning no
                // clip.
                if (parentClip == null) r.set(0f, 0f, 0f, 0f);
                else r.set(parentClip.getX(), parentClip.getY(), parentClip.getWidth(), parentClip.getHeight());
            } else {
                float[] t = getWorldTransform();
                // Only the diagonal terms and the translation map the rect. With scale 2 and tx
                // 10, a clip at x 5 with width 20 becomes x 20 with width 40.
                r.set(t[0] * clipRect.getX() + t[2], t[4] * clipRect.getY() + t[5], t[0] * clipRect.getWidth(), t[4] * clipRect.getHeight());
                // An empty parent clip stands for no clip and is skipped; otherwise the clip
                // shrinks to the overlap.
                if (parentClip != null && parentClip.getArea() > 0) r.intersect(parentClip);
            }
            worldClipRectInvalid = false;
        }
        return worldClipRect;
    }

    public void updateTransform() {
        getWorldTransform();
        getWorldAlpha();
        isWorldVisible();
        getWorldClipRect();
        // The check is made here because updateColorTransform itself always recomputes.
        if (isColorTransformInvalid) {
            updateColorTransform();
        }
        if (updateEnabled) {
            // The hook runs last, after every world value is fresh.
            doUpdateTransform();
        }
    }

    protected void doUpdateTransform() {
    }

    public Point localToGlobal(Point local, Point out) {
        float[] t = getWorldTransform();
        // The coordinates are read before anything is written, so out may be the same object as
        // local.
        float lx = local.x;
        float ly = local.y;
        out.x = t[0] * lx + t[1] * ly + t[2];
        out.y = t[3] * lx + t[4] * ly + t[5];
        return out;
    }

    public Point localToGlobal(Point local) {
        return localToGlobal(local, new Point());
    }

    public Point globalToLocal(Point global, Point out) {
        float[] t = getWorldTransform();
        // Inverts the 2x2 part. With scale 2 and tx 80, global 100 gives gx 20, det 4 and local
        // 10. A zero scale makes det 0, and the result is infinite or NaN.
        float det = t[0] * t[4] - t[1] * t[3];
        // gx and gy are taken before anything is written, so out may be global itself.
        float gx = global.x - t[2];
        float gy = global.y - t[5];
        out.x = (t[4] * gx - t[1] * gy) / det;
        out.y = (t[0] * gy - t[3] * gx) / det;
        return out;
    }

    public Point globalToLocal(Point global) {
        return globalToLocal(global, new Point());
    }

    /** A local length in stage pixels, along x. */
    public float distanceLocalToGlobal(float distance) {
        float[] t = getWorldTransform();
        // Uses the length of the transformed x axis: with a world x scale of 3, rotated or not, a
        // distance of 5 maps to 15.
        return distance * (float) Math.sqrt(t[0] * t[0] + t[3] * t[3]);
    }

    public boolean wantHitTest() {
        // Checks the own visible flag only, not world visibility.
        return visible && !disposed;
    }

    /** x and y are local. Without a hit rect only subclasses with a size are hit. */
    public boolean hitTest(float x, float y) {
        // The rect is tested in local space, and the masks are then tested in global space.
        return hitRect != null && hitRect.contains(x, y) && isInsideMasks(x, y);
    }

    /** False when a mask of this object or of an ancestor leaves the local point out. */
    protected boolean isInsideMasks(float x, float y) {
        // The point is moved to stage space once, then into each mask's local space.
        Point p = localToGlobal(new Point(x, y));
        for (DisplayObject o = this; o != null; o = o.parent) {
            DisplayObject m = o.mask;
            // Skipping a mask that is this object stops hitTest and isInsideMasks from calling
            // each other without end.
            if (m == null || m == this) continue;
            Point local = m.globalToLocal(p, new Point());
            // A rejection by any one mask rejects the hit, and the walk covers this node and every
            // ancestor.
            if (!m.hitTest(local.x, local.y)) return false;
        }
        return true;
    }

    public void motion(PixiEvent e) {
        // Dispatches to onMotion listeners only; nothing here passes the event on to the parent.
        onMotion.dispatch(e);
    }

    public void dragged() {
    }

    public Stage getStage() {
        return stage;
    }

    public Stage requireStage() {
        if (stage == null) throw new IllegalStateException("Not on a stage");
        return stage;
    }

    public void setStage(Stage value) {
        // Sets the field without running doStageAdded or doStageRemoved, unlike setStageRoot.
        stage = value;
    }

    public Stage getStageRoot() {
        // Reads the same field as getStage.
        return stage;
    }

    public void setStageRoot(Stage value) {
        if (stage == value) return;
        if (stage != null) {
            // doStageRemoved runs while the old stage is still set, and doStageAdded runs after
            // the new one is in place, so moving between stages runs both.
            doStageRemoved();
        }
        stage = value;
        if (value != null) {
            doStageAdded();
        }
    }

    public boolean isOnStage() {
        return stage != null;
    }

    public ThreadController getThreadController() {
        Stage s = stage;
        // Without its own stage, it falls back to the Stage singleton and then to the clock's
        // thread controller.
        if (s == null && Stage.Companion.hasInstance()) {
            s = Stage.Companion.getInstance();
        }
        return s != null ? s.getRenderer().getThreadController() : Clock.currentThreadController();
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    public void afterAdded() {
        doAdded();
    }

    public void afterRemoved() {
        doRemoved();
    }

    protected void doAdded() {
    }

    protected void doRemoved() {
    }

    public boolean isDisposed() {
        return disposed;
    }

    /** Leaves the parent, then runs doDispose. */
    public void dispose() {
        if (disposed) return;
        // Detaching comes before doDispose, and disposed is set only afterwards, so doDispose
        // still sees isDisposed as false. A second call does nothing.
        if (parent != null) {
            parent.removeChild(this);
        }
        doDispose();
        disposed = true;
    }

    protected void doDispose() {
    }
}
