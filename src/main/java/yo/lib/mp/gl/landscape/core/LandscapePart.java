/*
 * Passes lifecycle calls down a tree of parts. Init, attach, play, context changes, ticks and
 * special events reach a parent before its children; detach reaches the children first, in reverse
 * order. Each step calls a protected do-prefixed hook that subclasses override, and flags make
 * repeated transitions do nothing. A part added later is brought up to its parent's current state,
 * and most walks copy the child list so hooks may add parts during the walk.
 */
package yo.lib.mp.gl.landscape.core;

import java.util.ArrayList;
import java.util.List;

import landscape.LandscapeContextDelta;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.StageRenderer;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskGroup;
import store.LandscapeStore;

/**
 * A piece of a landscape view, in a tree of parts. While attached a part shows itself in its
 * display object: the child named like the part in its parent's container, or a container made for
 * it there. Its own children parts nest in its container. Parts are created with the view, started
 * on their first attach, and follow the landscape context while attached.
 */
public class LandscapePart {
    public LandscapePart parent;
    public boolean isAutoContentContainer = true;
    protected final String name;
    protected final String tag;
    private final ArrayList<LandscapePart> children = new ArrayList<>();
    private LandscapeView view;
    private DisplayObject dob;
    private boolean dobCreated;
    private DisplayObjectContainer customContainer;
    private float distance = Float.NaN;
    private float parallaxDistance = Float.NaN;
    private boolean inited;
    private boolean started;
    private boolean attached;
    private boolean disposed;
    private boolean play;

    public LandscapePart() {
        this(null, null);
    }

    public LandscapePart(String name) {
        this(name, null);
    }

    /**
     * @param tag the sibling in the parent's container that a container made for the part goes
     *            behind
     */
    public LandscapePart(String name, String tag) {
        this.name = name;
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        // Example: land under the view gives view/land; a part whose parent has no name uses its
        // own name alone.
        return parent == null || parent.getName() == null ? name : parent.getPath() + "/" + name;
    }

    public List<LandscapePart> getChildren() {
        return children;
    }

    public void add(LandscapePart part) {
        part.parent = this;
        children.add(part);
        // A late child catches up in order, init then play then attach, so its doAttach already
        // sees the play state.
        if (inited) part.init(view);
        if (play) part.setPlay(true);
        if (attached) part.attach();
    }

    public void remove(LandscapePart part) {
        // Detaching first takes its display object out of the container; the part is not disposed
        // and may be added again.
        part.detach();
        children.remove(part);
        part.parent = null;
    }

    public LandscapeView getView() {
        return view;
    }

    public Landscape getLandscape() {
        return view.getLandscape();
    }

    public LandscapeStore getContext() {
        return getLandscape().getContext();
    }

    public StageRenderer getRenderer() {
        return getContext().renderer;
    }

    public float getVectorScale() {
        return view.getVectorScale();
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float value) {
        distance = value;
    }

    public float getParallaxDistance() {
        return parallaxDistance;
    }

    public void setParallaxDistance(float value) {
        parallaxDistance = value;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isAttached() {
        return attached;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isPlay() {
        return play;
    }

    public DisplayObject getDob() {
        return dob;
    }

    public DisplayObjectContainer getCustomContainer() {
        return customContainer;
    }

    /**
     * Where the children's display objects go; the part's own display object unless another
     * container was set.
     */
    public DisplayObjectContainer getContainer() {
        if (customContainer != null) return customContainer;
        // Null when the display object is not a container; the children then find no container and
        // show no display object.
        return dob instanceof DisplayObjectContainer ? (DisplayObjectContainer) dob : null;
    }

    /**
     * Attached children move into the new container.
     */
    public void setContainer(DisplayObjectContainer value) {
        ArrayList<LandscapePart> moved = new ArrayList<>();
        for (LandscapePart child : children) {
            if (child.attached) moved.add(child);
        }
        // Children are detached last to first and reattached first to last, so their display
        // objects are rebuilt in the new container in the same order.
        for (int i = moved.size() - 1; i >= 0; i--) moved.get(i).detach();
        customContainer = value;
        for (LandscapePart child : moved) child.attach();
    }

    void init(LandscapeView view) {
        if (inited) return;
        this.view = view;
        // Set before doInit, so parts added inside doInit are initialised by add and then skipped
        // by the guard in the loop below.
        inited = true;
        doInit();
        for (LandscapePart child : new ArrayList<>(children)) child.init(view);
    }

    void attach() {
        // A disposed part never attaches again.
        if (attached || disposed) return;
        // doStart runs once, before the first doAttach, however often the part is reattached.
        if (!started) {
            started = true;
            doStart();
        }
        attached = true;
        // The display object is found or made before doAttach and before the children attach,
        // because their display objects nest in it.
        doAttachDob();
        doAttach();
        for (LandscapePart child : new ArrayList<>(children)) child.attach();
    }

    void detach() {
        if (!attached) return;
        // Children detach before the parent's hook runs and before its display object goes,
        // mirroring attach.
        for (int i = children.size() - 1; i >= 0; i--) children.get(i).detach();
        doDetach();
        doDetachDob();
        attached = false;
    }

    public void dispose() {
        if (disposed) return;
        // The part is detached first, and its children are disposed before its own doDispose; the
        // flag is set only afterwards.
        detach();
        for (LandscapePart child : new ArrayList<>(children)) child.dispose();
        doDispose();
        disposed = true;
    }

    void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        // A part not attached yet reads the play state in its own doAttach.
        if (attached) doPlay(value);
        // Children follow even while this part is detached, so their state is already right when
        // they attach.
        for (LandscapePart child : new ArrayList<>(children)) child.setPlay(value);
    }

    void landscapeContextChange(LandscapeContextDelta delta) {
        // A detached part skips the change for itself and for its whole subtree.
        if (!attached) return;
        doLandscapeContextChange(delta);
        for (LandscapePart child : new ArrayList<>(children)) child.landscapeContextChange(delta);
    }

    void halfDayTick() {
        // Unlike context changes, ticks reach every part, attached or not.
        doHalfDayTick();
        for (LandscapePart child : new ArrayList<>(children)) child.halfDayTick();
    }

    boolean specialEvent(String event) {
        // The search is depth-first, parent before children, and the first handler that returns
        // true stops it.
        if (doSpecialEvent(event)) return true;
        for (LandscapePart child : new ArrayList<>(children)) {
            if (child.specialEvent(event)) return true;
        }
        return false;
    }

    /**
     * The part's preload task and its children's, in one group.
     */
    Task createPreloadTask() {
        // A group is returned even when no part has a task of its own, so callers always get a
        // task to run.
        TaskGroup group = new TaskGroup();
        group.setName("preload " + getPath());
        Task own = doCreatePreloadTask();
        if (own != null) group.add(own);
        for (LandscapePart child : children) {
            group.add(child.createPreloadTask());
        }
        return group;
    }

    /**
     * Colours a display object as the landscape's light and air show a thing at the distance.
     */
    public void setDistanceColorTransform(DisplayObject dob, float distance) {
        setDistanceColorTransform(dob, distance, "ground");
    }

    public void setDistanceColorTransform(DisplayObject dob, float distance, String material) {
        float[] ct = dob.requestColorTransform();
        // The context fills the colour transform array in place for the distance and material, and
        // applyColorTransform then puts it into effect.
        getContext().fillColorTransform(ct, distance, material);
        dob.applyColorTransform();
    }

    /**
     * A display object built from the art the part holds, or null.
     */
    public DisplayObject buildDobForKey(String key) {
        return null;
    }

    protected void doAttachDob() {
        DisplayObjectContainer pc = parent == null ? null : parent.getContainer();
        if (pc == null) return;
        // A child already named like the part, such as one from loaded art, is taken over as it
        // is; an unnamed part never matches.
        DisplayObject found = name == null ? null : pc.getChildByNameOrNull(name);
        // Records ownership, so that only a container made here is removed again on detach.
        dobCreated = found == null;
        if (found != null) {
            dob = found;
            return;
        }
        DisplayObjectContainer c = new DisplayObjectContainer();
        c.name = name;
        int index = tag == null ? -1 : pc.getChildIndexByName(tag);
        pc.addChildAt(c, index);
        dob = c;
    }

    protected void doDetachDob() {
        // A display object taken over from the container stays there; either way the part drops
        // its reference.
        if (dobCreated && dob != null && dob.parent != null) {
            dob.parent.removeChild(dob);
        }
        dob = null;
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doAttach() {
    }

    protected void doDetach() {
    }

    protected void doDispose() {
    }

    protected void doPlay(boolean play) {
    }

    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
    }

    protected void doHalfDayTick() {
    }

    protected boolean doSpecialEvent(String event) {
        return false;
    }

    protected Task doCreatePreloadTask() {
        return null;
    }
}
