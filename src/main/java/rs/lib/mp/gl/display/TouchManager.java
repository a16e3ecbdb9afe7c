/*
 * Calls its callback when a press is followed by a release of type ACTION_TOUCH_RELEASE. Any other
 * release type only clears the press. It does not look at handled, stopped or hit state.
 */
package rs.lib.mp.gl.display;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.PixiEvent;

/**
 * Tells a callback of the taps on a display object: a press followed by a release of the touch.
 */
public class TouchManager {
    private DisplayObject target;
    private Callback callback;
    private boolean pressed;

    private final EventListener<PixiEvent> motionListener = e -> {
        if (e.isPressType()) {
            pressed = true;
        } else if (e.isRelease()) {
            // This is computed before pressed is cleared, so the release that ends the press
            // decides whether it was a tap.
            boolean tap = pressed && e.getType() == PixiEvent.ACTION_TOUCH_RELEASE;
            pressed = false;
            if (tap) callback.handle(e);
        }
    };

    public void setup(DisplayObject target, Callback callback) {
        this.target = target;
        this.callback = callback;
        target.onMotion.add(motionListener);
    }

    public void dispose() {
        if (target != null) target.onMotion.remove(motionListener);
        target = null;
    }

    public interface Callback {
        void handle(PixiEvent e);
    }
}
