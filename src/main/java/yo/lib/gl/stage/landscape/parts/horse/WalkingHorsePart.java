/*
 * Wraps one Horse as a landscape part. Attaching adds the horse to the container at its scaled
 * size and ties it to the context ticker. walkIn and browse run scripts on it, and each control
 * point checks whether the horse has left the view so the host can be told through onExit. Play
 * state flows down to the horse and to both scripts.
 */
package yo.lib.gl.stage.landscape.parts.horse;

import h6.HorseSource;
import landscape.LandscapeContextDelta;
import random.RandomUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.animals.horse.script.HorseBrowseScriptAlpha;
import yo.lib.gl.animals.horse.script.HorseWalkScript;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * One animal of a walking horses part: it walks in at an entrance of its area, browses there, and
 * leaves when it walks out of the view.
 */
public class WalkingHorsePart extends LandscapePart {
    public static boolean DEBUG_WALK_IN = false;

    private final WalkingHorsesPart host;
    private final HorseWalkingArea area;
    private final Horse horse;
    private String horseName;
    /**
     * A tint multiplied into the distance colour; 0xffffff leaves the colour unchanged.
     */
    private int color = 0xffffff;
    private float distanceScale = 1f;
    private HorseWalkScript walkScript;
    private HorseBrowseScriptAlpha browseScript;

    private final EventListener<Event> onControlPoint = e -> checkExit();

    public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, HorseSource.Mc[] mcSet, String name) {
        super(name);
        this.host = host;
        this.area = area;
        horse = new Horse(role, mcSet);
    }

    public HorseWalkingArea getArea() {
        return area;
    }

    public Horse getHorse() {
        return horse;
    }

    public String getHorseName() {
        return horseName;
    }

    public void setHorseName(String value) {
        horseName = value;
    }

    public void setColor(int value) {
        color = value;
        if (isAttached()) updateLight();
    }

    public void setDistanceScale(float value) {
        // Read only in doAttach, so a new value shows at the next attach.
        distanceScale = value;
    }

    /**
     * Comes in from the nearer entrance, heading into the area, then browses.
     */
    public void walkIn() {
        float vectorScale = getVectorScale();
        boolean fromLeft = Math.random() < 0.5;
        horse.setWorldX((fromLeft ? area.leftEntrance : area.rightEntrance) * vectorScale);
        // Direction 2 heads right, away from the left entrance; checkExit treats 1 as heading
        // left.
        horse.setDirection(fromLeft ? 2 : 1);
        HorseWalkScript script = new HorseWalkScript(horse);
        script.setStepCount(RandomUtils.randomInt(4, 8));
        script.onFinishCallback = s -> {
            // Browsing starts only after a walk that finished rather than being cancelled.
            if (!s.isCancelled()) browse();
        };
        runScript(script);
        walkScript = script;
    }

    /**
     * Places the horse anywhere in the area, facing a random way, without starting a script.
     */
    public void randomisePositionDirection() {
        float vectorScale = getVectorScale();
        horse.setWorldX(RandomUtils.randomFloat(area.left, area.right) * vectorScale);
        horse.setDirection(Math.random() < 0.5 ? 1 : 2);
    }

    public void browse() {
        HorseBrowseScriptAlpha script = new HorseBrowseScriptAlpha(horse);
        // Area edges are in vector units; the script gets them in world units.
        script.setLeftEdge(area.left * getVectorScale());
        script.setRightEdge(area.right * getVectorScale());
        runScript(script);
        browseScript = script;
    }

    private void runScript(rs.lib.mp.script.Script script) {
        // Scripts share the part's ticker and start in its current play state.
        script.setTicker(getContext().ticker);
        script.setPlay(isPlay());
        script.start();
    }

    /**
     * Leaves once it walks out of the view, heading away from it.
     */
    private void checkExit() {
        float x = horse.getWorldX();
        float w = horse.getWidth();
        boolean goingLeft = horse.getDirection() == 1;
        // To exit, the horse must be a full width plus 10 beyond the edge it heads to. A horse 50
        // wide heading left exits below x -60.
        if (goingLeft && x < -w - 10 || !goingLeft && x > getView().getWidth() + w + 10) host.onExit(this);
    }

    private void updateLight() {
        float[] ct = horse.getContent().requestColorTransform();
        getContext().fillColorTransform(ct, getDistance());
        // Scales entries 4 to 6 by the red, green and blue bytes of color: 0xff8040 gives 1, about
        // 0.5 and about 0.25.
        for (int i = 0; i < 3; i++) ct[4 + i] *= ((color >> (16 - 8 * i)) & 0xff) / 255f;
        horse.getContent().applyColorTransform();
    }

    @Override
    protected void doAttach() {
        // Scale is set before sizing so that the size and hit area match it.
        horse.setScale(distanceScale * getVectorScale());
        horse.autoSizeAndHitArea();
        getContainer().addChild(horse);
        horse.setTicker(getContext().ticker);
        horse.setPlay(isPlay());
        horse.onControlPoint.add(onControlPoint);
        updateLight();
    }

    @Override
    protected void doDetach() {
        horse.onControlPoint.remove(onControlPoint);
        horse.setPlay(false);
        // Cancelling rather than finishing keeps walkIn's callback from starting a browse.
        if (walkScript != null) walkScript.cancel();
        if (browseScript != null) browseScript.cancel();
        if (horse.parent != null) horse.parent.removeChild(horse);
    }

    @Override
    protected void doPlay(boolean play) {
        horse.setPlay(play);
        if (walkScript != null) walkScript.setPlay(play);
        if (browseScript != null) browseScript.setPlay(play);
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        if (delta.all || delta.light || delta.weather) updateLight();
    }

    @Override
    protected void doDispose() {
        horse.dispose();
        // Disposing also takes the part out of its parent, when it has one.
        if (parent != null) parent.remove(this);
    }
}
