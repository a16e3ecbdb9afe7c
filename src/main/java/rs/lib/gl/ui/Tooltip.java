/*
 * Shows a text note in a box with an optional arrow. The note's text and font are held in fields
 * until doInit builds the text field, and show calls init before it opens. show starts a
 * DelayTimer when a timeout is set, and the timer's onFinished closes the tooltip. close is the
 * single exit, reached from a tap, hide, the timer or dispose. Setters that change size or
 * placement only store the value and invalidate. doLayout then measures the text, picks above or
 * below, and sets the size without asking for another layout.
 */
package rs.lib.gl.ui;

import app.text.TextField;
import app.time.DelayTimer;
import font.FontStyle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Frame;
import rs.lib.mp.pixi.PixiEvent;
import rs.lib.mp.pixi.QuadSprite;
import rs.lib.mp.pixi.Stage;

/**
 * A note in a box with an arrow at a target's bounds (in the parent's coordinates): below the target
 * where it fits on the stage, else above it. It closes when tapped (accept), hidden (dismiss), after
 * its timeout or when disposed open, and then tells onClose, with the reason in closeReason.
 */
public class Tooltip extends Control {
    public static final int REASON_NONE = 0;
    public static final int REASON_ACCEPT = 1;
    /**
     * Same value as REASON_ACCEPT, so a tap reads as an accept in closeReason.
     */
    public static final int CLOSE_BY_TAP = REASON_ACCEPT;
    public static final int REASON_DISMISS = 2;
    public static final int REASON_TIMEOUT = 3;
    public static final int STYLE_DEFAULT = 0;
    public static final int STYLE_HINT = 1;

    public final EventDispatcher<Event> onClose = new EventDispatcher<>();
    public int closeReason = REASON_NONE;

    private final QuadSprite background = new QuadSprite();
    private TextField textField;
    private TooltipPointer pointer;
    private FontStyle fontStyle;
    private String text = "";
    private int style = STYLE_DEFAULT;
    private int highlightColor = 0xffcc00;
    private float offset;
    private long timeout;
    private DelayTimer timer;
    private DisplayObject target;
    private Frame targetBounds;
    private boolean open;

    public Tooltip() {
        setInteractive(true);
        setVisible(false);
        addChild(background);
    }

    public void setStyle(int value) {
        style = value;
        invalidate();
    }

    public int getStyle() {
        return style;
    }

    public void setOffset(float value) {
        offset = value;
        invalidate();
    }

    public void setText(String value) {
        text = value;
        if (textField != null) textField.setText(value);
        invalidate();
    }

    public void setTimeout(long ms) {
        timeout = ms;
    }

    public void setFontStyle(FontStyle value) {
        fontStyle = value;
        if (textField != null) textField.setStyle(value);
        invalidate();
    }

    public void setHighlightColor(int value) {
        highlightColor = value;
        background.setColor(value);
    }

    public void setPointer(TooltipPointer value) {
        // The old pointer is removed only while it is still a child of this tooltip, so a pointer
        // that was moved elsewhere is left where it is.
        if (pointer != null && pointer.parent == this) removeChild(pointer);
        pointer = value;
        if (value != null) addChild(value);
        invalidate();
    }

    public DisplayObject getTarget() {
        return target;
    }

    public void setTarget(DisplayObject value) {
        // Layout reads only targetBounds, so setting the target alone does not move the tooltip.
        target = value;
    }

    public void setTargetBounds(Frame value) {
        targetBounds = value;
        invalidate();
    }

    public void setTargetFrame(Frame value) {
        setTargetBounds(value);
    }

    public boolean isOpen() {
        return open;
    }

    public void show() {
        init();
        open = true;
        closeReason = REASON_NONE;
        setVisible(true);
        invalidate();
        // A timeout of zero or less keeps the tooltip up until it is tapped, hidden or disposed.
        if (timeout > 0) {
            timer = new DelayTimer(timeout, 1);
            timer.onFinished.add(e -> close(REASON_TIMEOUT));
            timer.start();
        }
    }

    public void hide() {
        close(REASON_DISMISS);
    }

    private void close(int reason) {
        // Closing happens once per open: after a timeout, a later hide or dispose neither changes
        // closeReason nor dispatches onClose again.
        if (!open) return;
        open = false;
        closeReason = reason;
        if (timer != null) {
            timer.dispose();
            timer = null;
        }
        setVisible(false);
        onClose.dispatch(new Event("close"));
    }

    @Override
    protected void doInit() {
        // A font set before init wins; otherwise the theme's small font is used, falling back to a
        // size 16 sans-serif.
        if (fontStyle == null) {
            Theme theme = findTheme();
            fontStyle = theme != null && theme.smallFontStyle != null ? theme.smallFontStyle : new FontStyle("sans-serif", 16);
        }
        textField = new TextField(fontStyle);
        textField.setText(text);
        textField.setColor(0x000000);
        addChild(textField);
        background.setColor(highlightColor);
    }

    @Override
    protected void doLayout() {
        // There is nothing to measure before doInit has made the text field.
        if (textField == null) return;
        Stage stage = getStage();
        float density = stage == null ? 1f : stage.getUiManager().density;
        float pad = 8 * density;
        float boxW = textField.getWidth() + 2 * pad;
        float boxH = textField.getHeight() + 2 * pad;
        float pointerH = pointer == null ? 0f : pointer.getHeight();
        Frame b = targetBounds == null ? new Frame(0f, 0f, 0f, 0f) : targetBounds;
        // The tooltip goes below when the target's bottom, the offset, the arrow and the box all
        // fit in the stage height, and always below with no stage. Example: bounds y 100 and
        // height 30, offset 5, arrow 10, box 52, stage 600: 197 <= 600, so below.
        boolean below = stage == null || b.getY() + b.getHeight() + offset + pointerH + boxH <= stage.getHeight();
        float boxY = below ? pointerH : 0f;
        float centreX = b.getX() + b.getWidth() / 2f;
        float x = centreX - boxW / 2f;
        // This keeps the box on screen horizontally. With centre 70 and box width 132, x is 4;
        // near the right edge, x is capped at the stage width minus the box width.
        if (stage != null) x = Math.max(0f, Math.min(x, stage.getWidth() - boxW));
        setX(x);
        setY(below ? b.getY() + b.getHeight() + offset : b.getY() - offset - pointerH - boxH);
        background.setX(0f);
        background.setY(boxY);
        background.setSize(boxW, boxH);
        textField.setX(pad);
        textField.setY(boxY + pad);
        if (pointer != null) {
            // The arrow stays over the target's centre even when x was clamped, so it can sit off
            // the box centre.
            pointer.setX(centreX - x);
            // Below the target, the arrow is flipped (its art points down) and anchored at
            // pointerH; above, it sits unflipped at the box bottom.
            pointer.setScaleY(below ? -1f : 1f);
            pointer.setY(below ? pointerH : boxH);
            Skin.tint(pointer, highlightColor);
        }
        // setSizeInternal records the measured size without invalidating, so this layout does not
        // schedule another.
        setSizeInternal(boxW, boxH + pointerH);
    }

    @Override
    public void motion(PixiEvent e) {
        // Only a touch release that hits the tooltip closes it as an accept; the event still goes
        // on to Control.
        if (e.isRelease() && isHit() && e.getType() == PixiEvent.ACTION_TOUCH_RELEASE) close(REASON_ACCEPT);
        super.motion(e);
    }

    @Override
    protected void doDispose() {
        // Closing first lets an open tooltip report a dismiss to its listeners before they are
        // dropped.
        close(REASON_DISMISS);
        onClose.removeAll();
        super.doDispose();
    }
}
