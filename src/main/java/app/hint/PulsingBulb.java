/*
 * Wraps a bulb sprite that, while enabled, is tinted with one fixed colour whose strength pulses
 * on every tick of the given time source. The constructor subscribes at once, so a new bulb starts
 * pulsing; setEnabled() toggles the subscription and the sprite's visibility together.
 */
package app.hint;

import app.time.TimeSource;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.TextureAtlas;
import yo.lib.mp.gl.core.CoreGlStage;

public class PulsingBulb {
    private static int STATE_IDLE = 1;
    private static int STATE_GLOW = 2;
    public Sprite bulb;
    /**
     * Set to glow in the constructor and never changed after that, so the tint branch always runs.
     */
    private int state = STATE_IDLE;
    private TimeSource host;
    private boolean enabled = true;

    private EventListener colorListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (state == STATE_GLOW) {
                // Tint strength swings between 0.2 and 0.55 over a two-second cycle
                float v = (float) (Math.abs((float) (System.currentTimeMillis() % 2000) / 2000 - 0.5) * 0.7f + 0.2f);
                float[] t = bulb.requestColorTransform();
                ColorUtils.INSTANCE.tint(t, 0x1577C3, v);
                bulb.applyColorTransform();
            }
        }
    };

    public PulsingBulb(TimeSource host) {
        this.host = host;
        TextureAtlas atlas = CoreGlStage.getThreadInstance().uiAtlas;
        this.bulb = new Sprite(atlas.lookupRegion("idea-bulb"));
        this.bulb.setColorLight(0x1577C3);
        this.state = STATE_GLOW;
        subscribe();
    }

    private void subscribe() {
        this.host.onTick.add(this.colorListener);
    }


    private void unsubscribe() {
        this.host.onTick.remove(this.colorListener);
    }

    public void setEnabled(boolean value) {
        // Repeated calls with the same value are ignored, so the listener is never added twice.
        if (this.enabled == value) return;
        this.enabled = value;
        if (value) {
            subscribe();
        }
        else {
            unsubscribe();
        }
        bulb.setVisible(value);
        // Called directly with a null event, which the listener does not read, to apply the tint
        // at once instead of waiting for the next tick.
        this.colorListener.onEvent(null);
    }
}
