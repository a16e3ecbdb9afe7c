/*
 * Switches between the compact temperature indicator and the full inspector within one control.
 * The open flag, set from outside, decides on the next layout which child shows, where the skin
 * lies and how tall the folder is. The public skin field is only swapped into the child list
 * during layout, not on assignment. Touch handling keeps a press flag across motion events and
 * dispatches onAction on a touch release that ends a press still over the control.
 */
package yo.lib.gl.ui.inspector;

import rs.lib.gl.ui.Control;
import rs.lib.gl.ui.Skin;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.pixi.PixiEvent;
import yo.lib.gl.ui.TemperatureIndicator;

/**
 * The inspector folded into the temperature indicator at its right edge. Open, the full inspector
 * spans the folder's width less the stage margins on its skin, and the folder is as tall as the
 * inspector; closed, it is as tall as the indicator. A tap dispatches onAction; the owner opens and
 * closes it. A press that moves past the touch slop is no tap.
 */
public class InspectorFolder extends Control {
    public final EventDispatcher<Event> onAction = new EventDispatcher<>();
    public Skin skin;

    private final Inspector fullView;
    private final TemperatureIndicator temperatureIndicator;
    private Skin shownSkin;
    private boolean open;
    /**
     * Set on any press and cleared on release; it ties a release to an earlier press on this
     * control.
     */
    private boolean pressed;
    private int stageHorizontalMargin;

    public InspectorFolder(Inspector fullView, TemperatureIndicator temperatureIndicator) {
        this.fullView = fullView;
        this.temperatureIndicator = temperatureIndicator;
        setInteractive(true);
        addChild(fullView);
        addChild(temperatureIndicator);
        // The folder starts closed, so only the indicator shows.
        fullView.setVisible(false);
    }

    public Inspector getFullView() {
        return fullView;
    }

    public TemperatureIndicator getTemperatureIndicator() {
        return temperatureIndicator;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean value) {
        // Same-value calls return early, so nothing is invalidated without a change.
        if (open == value) return;
        open = value;
        invalidate();
    }

    public void setStageHorizontalMargin(int value) {
        if (stageHorizontalMargin == value) return;
        stageHorizontalMargin = value;
        invalidate();
    }

    /** The stage turned: everything is laid out again. */
    public void wasRotated() {
        fullView.invalidate();
        temperatureIndicator.invalidate();
        invalidate();
    }

    @Override
    protected void doLayout() {
        // The previous skin is removed only if it is still this folder's child, and the new one
        // goes to index 0, behind the content.
        if (shownSkin != skin) {
            if (shownSkin != null && shownSkin.parent == this) removeChild(shownSkin);
            shownSkin = skin;
            if (skin != null) addChildAt(skin, 0);
        }
        // A NaN size means none was set yet and counts as 0, so the sums below stay numbers.
        float w = Float.isNaN(getWidth()) ? 0f : getWidth();
        float margin = stageHorizontalMargin;
        // Validated first, so the indicator's measured size is known before it is placed.
        temperatureIndicator.validate();
        float tw = Float.isNaN(temperatureIndicator.getWidth()) ? 0f : temperatureIndicator.getWidth();
        float th = Float.isNaN(temperatureIndicator.getHeight()) ? 0f : temperatureIndicator.getHeight();
        // Its right edge sits one margin in from the folder's; e.g. width 400, margin 16 and an 80
        // wide indicator put it at x 304.
        temperatureIndicator.setX(w - margin - tw);
        temperatureIndicator.setVisible(!open);
        fullView.setVisible(open);
        // Closed, the height is the indicator's; open, the inspector is laid out at the inner
        // width and its height is used instead.
        float h = th;
        if (open) {
            fullView.setX(margin);
            fullView.setWidth(w - 2 * margin);
            fullView.validate();
            h = fullView.getHeight();
        }
        setSizeInternal(w, h);
        // The skin shows only while open, and then covers the inspector's box from the margin
        // across the inner width.
        if (skin != null) {
            skin.setVisible(open);
            skin.setX(margin);
            skin.setSize(w - 2 * margin, h);
            skin.validate();
        }
    }

    /** Closed, only the temperature indicator takes taps. */
    @Override
    public boolean hitTest(float x, float y) {
        // Open, the whole control takes hits as usual.
        if (open) return super.hitTest(x, y);
        TemperatureIndicator t = temperatureIndicator;
        // Closed, a point must lie in the indicator's box, right and bottom edges excluded, and
        // inside the masks.
        return x >= t.getX() && y >= t.getY() && x < t.getX() + t.getWidth() && y < t.getY() + t.getHeight() && isInsideMasks(x, y);
    }

    @Override
    public void motion(PixiEvent e) {
        if (e.isPressType()) {
            pressed = true;
        } else if (e.isRelease()) {
            // Only a touch release that follows a press, is still over the control and was not
            // handled elsewhere counts as a tap; the flag is cleared before dispatch.
            boolean tap = pressed && isHit() && e.getType() == PixiEvent.ACTION_TOUCH_RELEASE && !e.isHandledOrStopped();
            pressed = false;
            if (tap) onAction.dispatch(new Event("action"));
        }
        // The skin looks pressed only while a press is held over the control.
        if (skin != null) skin.setPressed(pressed && isHit());
        super.motion(e);
        // A drag goes on to the HUD.
        e.bubbles = true;
    }
}
