/*
 * Drives a sprite animal from its track stack. Every tick plays the current track on, and slides
 * the actor sideways while that track is a walk. It fires onControlPoint each time the track
 * loops, which is when scripts listen and switch tracks.
 */
package yo.lib.gl.animals.horse;

import h6.HorseSource;
import rs.lib.gl.actor.GlActor;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.TextureAtlas;

/**
 * An animal on the grass: it plays the track its script selects, walking along while a walk track
 * plays. onControlPoint fires at the end of each loop of the track, where a script may change it.
 */
public class Horse extends GlActor {
    /**
     * Walking speed in world units per millisecond, before scaling. A 16 ms tick at scale 2 moves
     * 0.03 × 16 × 2 = 0.96.
     */
    public static final float STEP_PER_MS = 0.03f;

    public final EventDispatcher<Event> onControlPoint = new EventDispatcher<>();
    public final HorseTrackStack trackStack;
    private final int role;

    public Horse(int role, HorseSource.Mc[] mcSet) {
        super(new DisplayObjectContainer());
        this.role = role;
        trackStack = new HorseTrackStack(this, mcSet);
        // If the set has no graze_left track, current stays null and tick does nothing until some
        // track is selected.
        trackStack.selectTrackByName("graze_left");
    }

    public static HorseSource createHorseSource(int role, TextureAtlas atlas) {
        return new HorseSource(role, atlas);
    }

    public int getRole() {
        return role;
    }

    public HorseTrackStack getTrackStack() {
        return trackStack;
    }

    public boolean isWalking() {
        HorseTrack track = trackStack.getCurrent();
        return track != null && track.getName().contains("walk");
    }

    @Override
    public void tick(long t) {
        HorseTrack track = trackStack.getCurrent();
        if (track == null) return;
        if (isWalking()) {
            float step = STEP_PER_MS * t * getScale();
            // Flipped actors move toward larger x, and unflipped ones toward smaller x.
            setWorldX(getWorldX() + (isFlipX() ? step : -step));
        }
        if (track.tick(t)) onControlPoint.dispatch(null);
    }
}
