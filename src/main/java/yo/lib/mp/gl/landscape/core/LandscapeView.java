/*
 * Acts as the root of the part tree and as the geometry source for Landscape.layout. Its container
 * is always the private content object, which attaching adds to the landscape, so the sky and land
 * parts nest there. Width, height and horizon fall back to defaults scaled by vectorScale until
 * they are set, and changes to the pan ratio or the transform rerun the landscape's layout.
 * Parallax state and land occlusion tests are kept here for parts to read.
 */
package yo.lib.mp.gl.landscape.core;

import gd.SkyModel;
import rs.lib.mp.event.Event;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Point;
import yo.lib.mp.gl.core.CoreGlStage;
import yo.lib.mp.gl.landscape.model.LandscapeTransform;
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo;

/**
 * The root part of a landscape: the sky part over the land part, drawn in one container that the
 * landscape scales into its viewport. Sizes are pixels of the landscape art, its vector units
 * times vectorScale.
 */
public class LandscapeView extends LandscapePart {
    public static final float DEFAULT_SIZE = 1000f;
    public static final float DEFAULT_HORIZON = 600f;

    public final LandscapeViewInfo info;
    public final SkyPart skyPart = new SkyPart();
    public final LandscapePart landPart = new LandscapePart("land");
    public final Point tempPoint = new Point();
    public final SkyModel skyModel = new SkyModel(this);
    public float parallaxFocalLength = 1f;
    /**
     * The distance at which findParallaxFactorAtDistance returns 1.
     */
    public float parallaxDistanceToLand = 1000f;
    public boolean isOwnParallaxAnimation;
    public boolean landscapeReady;
    private final Landscape landscape;
    private final DisplayObjectContainer content = new DisplayObjectContainer();
    private float width = Float.NaN;
    private float height = Float.NaN;
    private float vectorScale = 1f;
    private float skyHorizonLevel = Float.NaN;
    private boolean readyToTransform = true;
    private boolean wantSky = true;
    private float xPanRatio = 0.5f;
    private final Point landParallaxRadiusVector = new Point();
    private Point landParallaxVector;
    private float parallaxRotationX;
    private float parallaxRotationY;
    private Projector projector;
    private LandscapeTransform transform = new LandscapeTransform();
    private LandscapeTransform defaultTransform = new LandscapeTransform();

    public LandscapeView(Landscape landscape) {
        this(landscape, null);
    }

    public LandscapeView(Landscape landscape, LandscapeViewInfo info) {
        super("view");
        this.landscape = landscape;
        this.info = info;
        content.name = "view";
    }

    @Override
    public Landscape getLandscape() {
        return landscape;
    }

    @Override
    public LandscapeView getView() {
        return this;
    }

    @Override
    public DisplayObjectContainer getContainer() {
        // Always the content object, never a display object found by name, since the view has no
        // parent to look in.
        return content;
    }

    public CoreGlStage getYostage() {
        return (CoreGlStage) landscape.getStage();
    }

    public rs.lib.mp.pixi.Stage getStage() {
        return landscape.getStage();
    }

    /**
     * Builds the parts: the subclass's, then the sky and the land part unless it added them.
     */
    void init() {
        // Runs the tree's init with the view itself as view; the defaults are added afterwards, so
        // add initialises them at once.
        init(this);
        if (skyPart.parent == null) add(skyPart);
        if (landPart.parent == null) add(landPart);
    }

    void attachView() {
        attach();
        // doAfterAttach runs once the whole tree, display objects included, is attached.
        doAfterAttach();
    }

    @Override
    protected void doAttachDob() {
        // The view's display object is the content container itself, added to the landscape on
        // every attach.
        landscape.addChild(content);
    }

    @Override
    protected void doDetachDob() {
        if (content.parent != null) content.parent.removeChild(content);
    }

    protected void doAfterAttach() {
    }

    @Override
    public float getVectorScale() {
        return vectorScale;
    }

    public void setVectorScale(float value) {
        vectorScale = value;
    }

    public float getWidth() {
        // Example: with no width set and vectorScale 2, the width is 2000; setting NaN returns it
        // to the default.
        return Float.isNaN(width) ? DEFAULT_SIZE * vectorScale : width;
    }

    public void setWidth(float value) {
        width = value;
    }

    public float getHeight() {
        return Float.isNaN(height) ? DEFAULT_SIZE * vectorScale : height;
    }

    public void setHeight(float value) {
        height = value;
    }

    public float getSkyHorizonLevel() {
        // When unset, the horizon sits at 600 * vectorScale, 60% of the way down the default
        // height.
        return Float.isNaN(skyHorizonLevel) ? DEFAULT_HORIZON * vectorScale : skyHorizonLevel;
    }

    public void setSkyHorizonLevel(float value) {
        skyHorizonLevel = value;
    }

    public boolean getWantSky() {
        return wantSky;
    }

    public void setWantSky(boolean value) {
        wantSky = value;
    }

    public float getXPanRatio() {
        return xPanRatio;
    }

    public void setXPanRatio(float value) {
        xPanRatio = value;
        // A ratio of 0 aligns the view's left edge with the viewport's, 1 aligns its right edge,
        // and 0.5 centres it, as layout's x formula shows.
        landscape.layout();
    }

    public boolean getHasProjector() {
        return projector != null;
    }

    public Projector getProjector() {
        return projector;
    }

    public void setProjector(Projector value) {
        projector = value;
    }

    public boolean isReadyToTransform() {
        return readyToTransform;
    }

    public boolean getReadyToTransform() {
        return readyToTransform;
    }

    public void setReadyToTransform(boolean value) {
        readyToTransform = value;
    }

    public LandscapeTransform getDefaultTransform() {
        return defaultTransform;
    }

    public LandscapeTransform getTransform() {
        return transform;
    }

    public void assignTransform(LandscapeTransform value) {
        transform = value;
        // Layout runs before the event, so listeners already see the new placement.
        landscape.layout();
        landscape.onTransformChange.dispatch(Event.change());
    }

    /**
     * Moves the camera to the transform; speed is scale change per millisecond.
     */
    public void animateTransform(LandscapeTransform value, float speed) {
        assignTransform(value);
    }

    public Point getLandParallaxRadiusVector() {
        return landParallaxRadiusVector;
    }

    public void setLandParallaxRadiusVector(float x, float y) {
        landParallaxRadiusVector.x = x;
        landParallaxRadiusVector.y = y;
    }

    /**
     * The parallax offset of the land, as a fraction of its radius, or null without parallax.
     */
    public Point getLandParallaxVector() {
        return landParallaxVector;
    }

    public void setParallaxRotation(float x, float y) {
        parallaxRotationX = x;
        parallaxRotationY = y;
        // A zero rotation clears the vector, so readers see no parallax; any other rotation makes
        // a new Point.
        landParallaxVector = x == 0 && y == 0 ? null : new Point(x, y);
        doReflectParallax();
    }

    /**
     * How far a thing at the distance moves with the land's parallax: 1 at the land.
     */
    public float findParallaxFactorAtDistance(float distance) {
        // NaN or non-positive distances get 1, which also avoids dividing by zero. Example: with
        // 1000 to the land, a thing at 2000 moves half as much and a thing at 500 twice as much.
        if (Float.isNaN(distance) || distance <= 0) return 1f;
        return parallaxDistanceToLand / distance;
    }

    protected void doReflectParallax() {
    }

    /**
     * How much of the land covers a point of the stage, 0 to 1.
     */
    public float getLandPointAlpha(float x, float y) {
        return doGetLandPointAlpha(x, y);
    }

    protected float doGetLandPointAlpha(float x, float y) {
        // The stage point is mapped into content coordinates, the same units as the horizon level.
        Point p = content.globalToLocal(new Point(x, y));
        // A point on or below the horizon line counts as fully land, and anything above it as sky.
        return p.y >= getSkyHorizonLevel() ? 1f : 0f;
    }

    /**
     * The share of a disc around a stage point that the land hides, 0 to 1.
     */
    public float findShinerOcclusion(float x, float y, float radius) {
        float hidden = 0f;
        int n = 0;
        // Samples a 5 by 5 grid spaced half the radius apart and spanning plus or minus the radius
        // on both axes, then averages: 10 land samples out of 25 give 0.4.
        for (int i = -2; i <= 2; i++) {
            for (int j = -2; j <= 2; j++) {
                hidden += getLandPointAlpha(x + radius * i / 2f, y + radius * j / 2f);
                n++;
            }
        }
        return hidden / n;
    }

    public DisplayObject getContentDob() {
        return content;
    }
}
