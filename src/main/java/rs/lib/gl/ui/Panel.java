/*
 * Wraps an auto-sized content container, places it at the padding and sizes the panel to fit it.
 * Setting a target alpha starts a 16 ms timer, and each tick moves the alpha by 16/300 towards the
 * target, so a full fade takes about 19 ticks, roughly 300 ms. When the target is reached the
 * timer stops, and a target of 0 hides the panel.
 */
package rs.lib.gl.ui;

import app.time.DelayTimer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * A skinned box around its content, padded by its own padding. It fades towards its target alpha
 * and hides once that reaches 0.
 */
public class Panel extends SkinnedControl {
    private static final float FADE_MS = 300f;
    protected Container content;
    public float padding = 8;
    private float targetAlpha = 1f;
    private final DelayTimer fadeTimer = new DelayTimer(16L);
    private final EventListener<Event> fadeTick = e -> fadeStep();

    public Panel(Container content) {
        this.content = content;
        content.setAutoSize(true);
        addChild(content);
        fadeTimer.onTick.add(fadeTick);
    }

    public Container getContent() {
        return content;
    }

    public float getTargetAlpha() {
        return targetAlpha;
    }

    public void setTargetAlpha(float value) {
        targetAlpha = value;
        // Shows the panel before fading in; hiding waits until the fade reaches 0.
        if (value > 0) setVisible(true);
        fadeTimer.start();
    }

    private void fadeStep() {
        float step = 16f / FADE_MS;
        float a = getAlpha();
        // Clamping to the target makes the alpha land on it exactly, so the equality test below
        // ends the fade: from 1 towards 0, the alpha goes 0.947, 0.893 and so on, down to 0.
        a = a < targetAlpha ? Math.min(targetAlpha, a + step) : Math.max(targetAlpha, a - step);
        setAlpha(a);
        if (a != targetAlpha) return;
        fadeTimer.stop();
        if (a == 0) setVisible(false);
    }

    @Override
    protected void doLayout() {
        // Validating first makes the content's auto size current. With padding 8 and content
        // 100×40, the panel becomes 116×56.
        content.validate();
        content.setX(padding);
        content.setY(padding);
        setSizeInternal(content.getWidth() + 2 * padding, content.getHeight() + 2 * padding);
        layoutSkin();
    }

    @Override
    protected void doDispose() {
        // Disposing the timer stops fade ticks on a disposed panel.
        fadeTimer.dispose();
        super.doDispose();
    }
}
