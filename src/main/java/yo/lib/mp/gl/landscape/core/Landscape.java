/*
 * Drives a landscape's lifecycle and its placement on screen. init stores the context and info,
 * lets the subclass build in doInit, then creates a default LandscapeView if none was set and
 * initialises its parts. attach and detach connect the view's parts, the sky model and the context
 * and half-day listeners; repeated calls do nothing. layout reruns on attach and on every viewport
 * change, and disposal detaches before disposing the view.
 */
package yo.lib.mp.gl.landscape.core;

import java.util.ArrayList;

import landscape.LandscapeContextDelta;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.task.Task;
import store.LandscapeStore;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeTransform;

/**
 * A landscape: its view of parts, built by doInit for a context and an info, shown in a host while
 * attached and scaled to cover the host's viewport, the bottoms aligned.
 */
public abstract class Landscape extends DisplayObjectContainer {
    private static boolean disabled;

    public LandscapeView view;
    public LandscapeInfo info;
    public String climateId;
    public final EventDispatcher<Event> onTransformChange = new EventDispatcher<>();
    public final EventDispatcher<Task> onContentLoadTaskStart = new EventDispatcher<>();
    private String assetsDir;
    private LandscapeStore context;
    private boolean initialised;
    private boolean attached;
    private boolean play;
    private int seasonLoadCount;
    private int viewportWidth;
    private int viewportHeight;

    /**
     * Kept in fields so that detach can remove the same listener objects that attach added.
     */
    private final EventListener<DeltaEvent> onContextChange =
            e -> view.landscapeContextChange((LandscapeContextDelta) e.delta);
    private final EventListener<Object> onHalfDayTick = e -> view.halfDayTick();

    /**
     * Landscapes are not made while this is set.
     */
    public static boolean isDisabled() {
        return disabled;
    }

    public static void setDisabled(boolean value) {
        disabled = value;
    }

    public LandscapeStore getContext() {
        return context;
    }

    public void setContext(LandscapeStore value) {
        context = value;
    }

    /**
     * attach dereferences the view and the context, so init must come first.
     */
    public void init(LandscapeStore context, LandscapeInfo info) {
        this.context = context;
        this.info = info;
        doInit();
        // A subclass may create its own view in doInit; the default view is made only when it did
        // not.
        if (view == null) view = new LandscapeView(this);
        view.init();
        initialised = true;
    }

    public boolean isInitialised() {
        return initialised;
    }

    public LandscapeInfo requireInfo() {
        if (info == null) throw new IllegalStateException("landscape info is null");
        return info;
    }

    /**
     * The assets folder of the landscape's art, "landscape/" and the last part of its id unless
     * set.
     */
    public String getAssetsDir() {
        if (assetsDir != null || info == null) return assetsDir;
        String id = info.getId();
        // Example: the id a.b.village gives landscape/village; an id without a dot is used whole.
        return "landscape/" + id.substring(id.lastIndexOf('.') + 1);
    }

    public void setAssetsDir(String value) {
        assetsDir = value;
    }

    public Task createPreloadTask() {
        return view.createPreloadTask();
    }

    public boolean isAttached() {
        return attached;
    }

    public void attach(LandscapeInfo info) {
        if (attached) return;
        attached = true;
        // Points the context's model at this landscape's info before the parts attach.
        context.model.info = this.info;
        view.attachView();
        // The sky model starts after the parts attach, and detach stops it before they detach.
        view.skyModel.start();
        context.onChange.add(onContextChange);
        Stage stage = getStage();
        if (stage != null) stage.getOnHalfDayTick().add(onHalfDayTick);
        layout();
    }

    public void detach() {
        // Undoes attach in reverse order: listeners off, sky model stopped, parts detached, then
        // the subclass hook.
        if (!attached) return;
        context.onChange.remove(onContextChange);
        Stage stage = getStage();
        if (stage != null) stage.getOnHalfDayTick().remove(onHalfDayTick);
        view.skyModel.stop();
        view.detach();
        doDetach();
        attached = false;
    }

    public void setViewport(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        layout();
    }

    /**
     * Scales the view to cover the viewport, panned across by the view's x pan ratio, and sits
     * its bottom on the viewport's; then moves it by the camera's transform, if it has one.
     */
    public void layout() {
        // There is nothing to place until a view exists and the viewport has a nonzero width and
        // height.
        if (view == null || viewportWidth == 0 || viewportHeight == 0) return;
        DisplayObject content = view.getContentDob();
        LandscapeTransform camera = view.getTransform();
        float w = view.getWidth();
        float h = view.getHeight();
        // Example, with camera scale 1 and no camera offset: a 1080 by 1920 viewport and a 1000 by
        // 1000 view give scale max(1.08, 1.92) = 1.92, x = (1080 - 1920) * 0.5 = -420 and y = 1920
        // - 1920 = 0. The view then fills the height and is cut evenly at the sides.
        float scale = Math.max(viewportWidth / w, viewportHeight / h) * (camera == null ? 1 : camera.getScale());
        content.setScale(scale);
        content.setX((viewportWidth - w * scale) * view.getXPanRatio() + (camera == null ? 0 : camera.getX()));
        content.setY(viewportHeight - h * scale + (camera == null ? 0 : camera.getY()));
    }

    public float getWidth() {
        return view.getWidth();
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        // Repeated values are ignored; the subclass hook sees a change before the view passes it
        // down its parts.
        if (play == value) return;
        play = value;
        doPlayChange(value);
        if (view != null) view.setPlay(value);
    }

    /**
     * Called once the landscape is shown by its host.
     */
    public void opened() {
    }

    public boolean specialEvent(String event) {
        return view.specialEvent(event);
    }

    public void notifyOnSeasonLoadStart() {
        // A counter, so overlapping season loads report loading until every one has finished.
        seasonLoadCount++;
    }

    public void notifyOnSeasonLoadFinish() {
        seasonLoadCount--;
    }

    public boolean isSeasonLoading() {
        return seasonLoadCount > 0;
    }

    public void contentLoadTaskStart(Task task) {
        onContentLoadTaskStart.dispatch(task);
    }

    /**
     * Adds the object among the container's children so that nearer things are drawn over
     * farther ones.
     */
    public void nestAtDistance(DisplayObjectContainer container, DisplayObject dob, float distance) {
        dob.setPseudoZ(distance);
        ArrayList<DisplayObject> children = container.getChildren();
        int index = -1;
        // Children are kept farthest first: the new object goes before the first nearer child.
        // Example: pseudo-z values 100, 50 and 10 with distance 30 give index 2 and the order 100,
        // 50, 30, 10; with no nearer child the index stays -1.
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getPseudoZ() < distance) {
                index = i;
                break;
            }
        }
        container.addChildAt(dob, index);
    }

    /**
     * Arranges the landscape for a screenshot, then runs the callback.
     */
    public void setupScreenshot(String shotId, Runnable callback) {
        // By default nothing is arranged, and the callback runs at once on the calling thread.
        callback.run();
    }

    public void setupVideoCapture(String trackId) {
    }

    protected void doInit() {
    }

    protected void doDetach() {
    }

    protected void doPlayChange(boolean viewPlay) {
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // Detaches first, so listeners and the sky model are released before the view's parts are
        // disposed.
        detach();
        if (view != null) view.dispose();
    }
}
