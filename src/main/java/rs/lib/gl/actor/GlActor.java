/*
 * Keeps an actor's world position, facing and playing state, and moves it one step on each ticker
 * tick while it plays. The world coordinates become the display position unchanged; world Z and
 * the projector only feed the depth scale. The tick listener sits on the current ticker only while
 * play is on, and setTicker and setPlay keep that true in either order of calls. Dispose detaches
 * the ticker, tells onDisposed listeners, then drops all listeners.
 */
package rs.lib.gl.actor;

import app.time.Ticker;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Frame;
import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.UiUtil;
import yo.lib.mp.gl.landscape.core.Projector;

/**
 * A display object that lives in world coordinates and moves on the ticks of a ticker while it
 * plays. Direction 1 shows the content as drawn, direction 2 mirrors it.
 */
public class GlActor extends DisplayObjectContainer {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = 2;

    /**
     * Fires with a null event, and only when the direction really changes.
     */
    public final EventDispatcher<Event> onFlipX = new EventDispatcher<>();
    /**
     * Gets one "disposed" event during dispose, after which all its listeners are removed.
     */
    public final EventDispatcher<Actor2dEvent> onDisposed = new EventDispatcher<>();
    public float distance = Float.NaN;
    public float vy;
    private final DisplayObject content;
    private Projector projector;
    private Ticker ticker;
    private boolean play;
    private boolean playSimulation;
    private int direction = DIRECTION_LEFT;
    private float worldX;
    private float worldY;
    /**
     * NaN means no depth, and getZScale then returns 1.
     */
    private float worldZ = Float.NaN;
    private float width;
    private float height;
    /**
     * Reads the ticker field on each call, so it always takes deltaMs from the ticker it is
     * registered on now.
     */
    private final EventListener<Event> onTick = e -> tick(ticker.deltaMs);

    public GlActor(DisplayObject content) {
        this.content = content;
        addChild(content);
    }

    public DisplayObject getContent() {
        return content;
    }

    /**
     * Only valid for a container as content; any other content makes the cast throw.
     */
    public DisplayObjectContainer getContainer() {
        return (DisplayObjectContainer) content;
    }

    public void setProjector(Projector projector) {
        this.projector = projector;
        updatePosition();
    }

    /**
     * Unhooking the old ticker first keeps the listener on at most one ticker; a stopped actor is
     * not hooked until setPlay(true).
     */
    public void setTicker(Ticker ticker) {
        if (this.ticker != null) this.ticker.onTick.remove(onTick);
        this.ticker = ticker;
        if (ticker != null && play) ticker.onTick.add(onTick);
    }

    public boolean isPlay() {
        return play;
    }

    /**
     * The early return stops a second add of the same listener when play is set twice.
     */
    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        if (ticker == null) return;
        if (value) ticker.onTick.add(onTick);
        else ticker.onTick.remove(onTick);
    }

    public boolean isPlaySimulation() {
        return playSimulation;
    }

    public void setPlaySimulation(boolean value) {
        playSimulation = value;
    }

    /**
     * One step of motion, t milliseconds long.
     */
    public void tick(long t) {
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int value) {
        if (direction == value) return;
        direction = value;
        // Keeps the scale's size and sets only its sign: scaleX 0.5 with direction 2 becomes -0.5,
        // and back to 0.5 with direction 1.
        content.setScaleX(Math.abs(content.getScaleX()) * (value == DIRECTION_RIGHT ? -1 : 1));
        onFlipX.dispatch(null);
    }

    public void setMcDirection(int value) {
        setDirection(value);
    }

    public boolean isFlipX() {
        return direction == DIRECTION_RIGHT;
    }

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float value) {
        worldX = value;
        updatePosition();
    }

    public float getWorldY() {
        return worldY;
    }

    public void setWorldY(float value) {
        worldY = value;
        updatePosition();
    }

    public float getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(float value) {
        worldZ = value;
        updatePosition();
    }

    /**
     * How much nearer than the projector's unit depth the actor is; 1 without a projector.
     */
    public float getZScale() {
        // A zero or NaN depth would give an infinite or NaN scale, so both fall back to 1.
        if (projector == null || Float.isNaN(worldZ) || worldZ == 0) return 1f;
        // Worked example: projector scale 100 at worldZ 50 gives 2, twice the size; at worldZ 200
        // it gives 0.5.
        return projector.getScale() / worldZ;
    }

    public float getScreenX() {
        // The global position of the actor's own origin.
        return localToGlobal(new Point(0f, 0f)).x;
    }

    /**
     * Z takes no part here; world X and Y are used as the display position as they are.
     */
    private void updatePosition() {
        setX(worldX);
        setY(worldY);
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

    /**
     * Takes the size of the content, scaled, and a hit area of that size around the origin.
     */
    public void autoSizeAndHitArea() {
        Point size = new Point();
        UiUtil.INSTANCE.measureBounds(content, size);
        // Width and height include the actor's scale, but the hit rect uses the unscaled size:
        // content measured 40×20 at scale 0.5 gives width 20, height 10 and rect (-20, -10, 40,
        // 20).
        width = size.x * getScale();
        height = size.y * getScale();
        setHitRect(new Frame(-size.x / 2, -size.y / 2, size.x, size.y));
    }

    /**
     * The actor has left the scene.
     */
    public void exited() {
        dispose();
    }

    @Override
    protected void doStageAdded() {
    }

    @Override
    protected void doStageRemoved() {
    }

    @Override
    protected void doDispose() {
        // Removes the tick listener so a disposed actor is never ticked again.
        setTicker(null);
        // Dispatched before the listeners are cleared, so subscribers still hear it.
        onDisposed.dispatch(new Actor2dEvent("disposed", this));
        onDisposed.removeAll();
        onFlipX.removeAll();
    }
}
