/*
 * Lays out an icon and a label inside a skin and turns pointer events into pressed state and taps.
 * A press, a move or a release in motion goes through setPressed, which updates the base control
 * and its skin, recolours the content through doPressedChange, then sets state and fires onState.
 * The colour and alpha of the content come from the UI manager's values under the content keys and
 * change with the pressed and focused effects. doLayout measures the content, settles the button's
 * size, centres the content within the paddings and stretches the skin.
 */
package rs.lib.gl.ui;

import app.text.TextField;
import font.FontStyle;
import locale.Localizer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.gl.display.GlSizedObject;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.PixiEvent;
import rs.lib.mp.pixi.SizedObject;
import rs.lib.mp.pixi.Stage;
import ui.UiManager;

/**
 * A skinned control with an icon and a label side by side, sized to them plus paddings (at least
 * the minimum size) unless a size is set. A tap (press, then release over it) dispatches onAction;
 * onState tells of each change between ready and pressed.
 */
public class Button extends SkinnedControl {
    /**
     * Mirror of the pressed flag that setPressed keeps in step and onState reports.
     */
    public static final int STATE_READY = 0;
    public static final int STATE_PRESSED = 1;
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_UNDO = 1;
    /**
     * LEFT always puts the icon before the label, RIGHT always after; START puts it first except
     * in RTL, END only in RTL.
     */
    public static final int ICON_ALIGN_LEFT = 0;
    public static final int ICON_ALIGN_RIGHT = 1;
    public static final int ICON_ALIGN_START = 2;
    public static final int ICON_ALIGN_END = 3;

    public final EventDispatcher<Event> onAction = new EventDispatcher<>();
    /**
     * The same dispatcher as onAction, so listeners added through either name hear every tap.
     */
    public final EventDispatcher<Event> onClick = onAction;
    public final EventDispatcher<Event> onState = new EventDispatcher<>();
    public FontStyle fontStyle;
    public boolean supportsRtl;
    private ReadConflict hudReadConflict;

    private TextField label;
    private DisplayObject icon;
    /**
     * -1 means no colour of its own; the icon then takes the content colour.
     */
    private int iconColor = -1;
    private int iconAlign = ICON_ALIGN_LEFT;
    private int type = TYPE_DEFAULT;
    private int state = STATE_READY;
    private boolean enabled = true;
    private boolean transparent;
    private float paddingTop;
    private float paddingBottom;
    private float paddingLeft;
    private float paddingRight;
    private float gap;
    private float minWidth;
    private float minHeight;
    /**
     * NaN on a side lets doLayout derive that side from the content, the paddings and the minimum
     * size.
     */
    private float explicitWidth = Float.NaN;
    private float explicitHeight = Float.NaN;
    private String contentAlphaKey;
    private String contentColorKey;
    private String pressedEffect;
    private String focusedEffect;

    public Button() {
        setInteractive(true);
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    /** The HUD's read-conflict level this button is placed against. */
    public void setHudReadConflict(ReadConflict value) {
        hudReadConflict = value;
    }

    public ReadConflict getHudReadConflict() {
        return hudReadConflict;
    }

    public void setType(int value) {
        type = value;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** A disabled button takes no touches, so they reach what lies under it. */
    public void setEnabled(boolean value) {
        enabled = value;
        setInteractive(value);
        // Ends any press in progress, so onState reports the release and the content loses its
        // pressed dimming.
        if (!value) setPressed(false);
    }

    public boolean isTransparent() {
        return transparent;
    }

    /** A transparent button draws no skin. */
    public void setTransparent(boolean value) {
        transparent = value;
        updateSkin();
    }

    @Override
    protected DisplayObject selectSkin() {
        // Returning null makes updateSkin take the current skin off and show none.
        return transparent ? null : super.selectSkin();
    }

    public TextField getLabel() {
        return label;
    }

    public void setLabel(TextField value) {
        if (label == value) return;
        // The old label is removed only if it is still this button's child; the new one is added
        // above the skin, which stays at index 0.
        if (label != null && label.parent == this) removeChild(label);
        label = value;
        if (value != null) addChild(value);
        updateContentColor();
        invalidate();
    }

    /** The label, made with the button's font style when there is none. */
    public TextField getTextField() {
        if (label == null) {
            FontStyle style = fontStyle;
            Theme theme = findTheme();
            // Falls back from the button's own style to the theme's medium style, and then to
            // sans-serif at 16.
            if (style == null && theme != null) style = theme.mediumFontStyle;
            if (style == null) style = new FontStyle("sans-serif", 16);
            setLabel(new TextField(style));
        }
        return label;
    }

    public TextField requireTextField() {
        return getTextField();
    }

    public void setText(String text) {
        getTextField().setText(text);
        invalidate();
    }

    public void setFontStyle(FontStyle value) {
        fontStyle = value;
        // A null style clears the field but leaves the existing label's style as it was.
        if (label != null && value != null) label.setStyle(value);
        invalidate();
    }

    public DisplayObject getIcon() {
        return icon;
    }

    public void setIcon(DisplayObject value) {
        if (icon == value) return;
        if (icon != null && icon.parent == this) removeChild(icon);
        icon = value;
        if (value != null) addChild(value);
        updateContentColor();
        invalidate();
    }

    public void setIconColor(int value) {
        iconColor = value;
        updateContentColor();
    }

    public void setIconAlign(int value) {
        iconAlign = value;
        invalidate();
    }

    public void setPaddingTop(float value) {
        paddingTop = value;
        invalidate();
    }

    public void setPaddingBottom(float value) {
        paddingBottom = value;
        invalidate();
    }

    public void setPaddingLeft(float value) {
        paddingLeft = value;
        invalidate();
    }

    public void setPaddingRight(float value) {
        paddingRight = value;
        invalidate();
    }

    public void setHorizontalPadding(float value) {
        setPaddingLeft(value);
        setPaddingRight(value);
    }

    public void setVerticalPadding(float value) {
        setPaddingTop(value);
        setPaddingBottom(value);
    }

    public void setGap(float value) {
        gap = value;
        invalidate();
    }

    public void setMinWidth(float value) {
        minWidth = value;
        invalidate();
    }

    public void setMinHeight(float value) {
        minHeight = value;
        invalidate();
    }

    /** NaN for either side leaves that side to the content. */
    @Override
    public void setSize(float width, float height) {
        explicitWidth = width;
        explicitHeight = height;
        invalidate();
    }

    @Override
    public void setWidth(float value) {
        setSize(value, explicitHeight);
    }

    @Override
    public void setHeight(float value) {
        setSize(explicitWidth, value);
    }

    public void setContentAlphaKey(String value) {
        contentAlphaKey = value;
        updateContentColor();
    }

    public void setContentColorKey(String value) {
        contentColorKey = value;
        updateContentColor();
    }

    public void setSkinName(String alphaKey) {
        setContentAlphaKey(alphaKey);
    }

    public void setColorName(String colorKey) {
        setContentColorKey(colorKey);
    }

    /** "alpha": the content dims while pressed. */
    public void setPressedEffect(String value) {
        pressedEffect = value;
    }

    /** "color": the content takes the "focusColor" value while focused. */
    public void setFocusedEffect(String value) {
        focusedEffect = value;
    }

    private UiManager findUiManager() {
        Stage stage = getStage();
        // Off stage, the thread's stage stands in, so colours can still be worked out before the
        // button is added.
        if (stage == null && Stage.Companion.hasInstance()) stage = Stage.Companion.getInstance();
        return stage == null ? null : stage.getUiManager();
    }

    protected void updateContentColor() {
        UiManager ui = findUiManager();
        // -1 here means leave the label's own colour alone.
        int color = -1;
        float alpha = 1f;
        if (ui != null) {
            if (contentColorKey != null && ui.getValue(contentColorKey) != null) color = ui.getColor(contentColorKey);
            if (contentAlphaKey != null && ui.getValue(contentAlphaKey) instanceof Number) {
                alpha = ((Number) ui.getValue(contentAlphaKey)).floatValue();
            }
            // Focus colour wins over the colour key, but the icon still prefers its own iconColor.
            if (isFocused() && "color".equals(focusedEffect)) color = ui.getColor("focusColor");
        }
        // Worked example: an alpha key giving 0.8, while pressed with the "alpha" effect, gives
        // 0.48.
        if (isPressed() && "alpha".equals(pressedEffect)) alpha *= 0.6f;
        if (label != null) {
            if (color != -1) label.setColor(color);
            label.setAlpha(alpha);
        }
        if (icon != null) {
            int c = iconColor != -1 ? iconColor : color;
            if (c != -1) Skin.tint(icon, c);
            icon.setAlpha(alpha);
        }
    }

    @Override
    protected void doPressedChange() {
        updateContentColor();
    }

    @Override
    protected void doFocusedChange() {
        updateContentColor();
    }

    @Override
    protected void doStageAdded() {
        // The base stage-added step runs init, which lets the theme set the content keys first;
        // the colours are then resolved against this stage's manager.
        super.doStageAdded();
        updateContentColor();
    }

    private static float widthOf(DisplayObject d) {
        // Objects without a size count as 0; a mirrored object gives a negative width, hence
        // Math.abs at the call site.
        return d instanceof SizedObject ? ((SizedObject) d).getWidth() * d.getScaleX() : 0f;
    }

    private static float heightOf(DisplayObject d) {
        return d instanceof SizedObject ? ((SizedObject) d).getHeight() * d.getScaleY() : 0f;
    }

    @Override
    protected void doLayout() {
        // Validating first makes the icon's size current before it is measured.
        if (icon instanceof GlSizedObject) ((GlSizedObject) icon).validate();
        // An empty text counts as no label, so it adds neither width nor a gap.
        boolean hasLabel = label != null && !label.getText().isEmpty();
        float iconW = icon == null ? 0f : Math.abs(widthOf(icon));
        float iconH = icon == null ? 0f : heightOf(icon);
        float labelW = hasLabel ? label.getWidth() : 0f;
        float labelH = hasLabel ? label.getHeight() : 0f;
        float contentW = iconW + labelW + (icon != null && hasLabel ? gap : 0f);
        float contentH = Math.max(iconH, labelH);
        // Worked example: icon 24, label 60, gap 8 and 10 padding on each side give content 92 and
        // width 112, unless minWidth is larger.
        float w = Float.isNaN(explicitWidth) ? Math.max(minWidth, paddingLeft + contentW + paddingRight) : explicitWidth;
        float h = Float.isNaN(explicitHeight) ? Math.max(minHeight, paddingTop + contentH + paddingBottom) : explicitHeight;
        setSizeInternal(w, h);

        boolean rtl = supportsRtl && Localizer.isRtl;
        // The icon comes first unless the alignment or the RTL setting puts it after the label.
        boolean iconFirst = iconAlign == ICON_ALIGN_LEFT || (iconAlign == ICON_ALIGN_START && !rtl) || (iconAlign == ICON_ALIGN_END && rtl);
        // Centres the content between the paddings; with an explicit width of 200 and content 92,
        // x = 10 + (200 − 20 − 92)/2 = 54. If the content is wider than the room, it starts at
        // paddingLeft.
        float x = paddingLeft + Math.max(0f, (w - paddingLeft - paddingRight - contentW) / 2f);
        if (icon != null) {
            float iconX = iconFirst ? x : x + labelW + (hasLabel ? gap : 0f);
            // A mirrored icon (scaleX < 0) draws to the left of its x.
            icon.setX(icon.getScaleX() < 0 ? iconX + iconW : iconX);
            icon.setY((h - iconH) / 2f);
        }
        if (label != null) {
            // With the icon first, the label follows icon width plus gap: 54 + 24 + 8 = 86 in the
            // example above.
            label.setX(iconFirst && icon != null ? x + iconW + gap : x);
            label.setY((h - labelH) / 2f);
        }
        layoutSkin();
    }

    @Override
    public void motion(PixiEvent e) {
        if (enabled) {
            if (e.isPressType()) {
                setPressed(true);
            } else if (e.isMove()) {
                // Sliding off the button un-presses it, and sliding back on presses it again.
                setPressed(isHit());
            } else if (e.isRelease()) {
                // Only a touch release over a pressed button counts as a tap; any other release
                // only clears the pressed state.
                boolean tap = isPressed() && isHit() && e.getType() == PixiEvent.ACTION_TOUCH_RELEASE;
                setPressed(false);
                if (tap) onAction.dispatch(new Event("action"));
            }
        }
        super.motion(e);
    }

    @Override
    protected void setPressed(boolean value) {
        if (isPressed() == value) return;
        super.setPressed(value);
        // Set after the base call, which has already recoloured the content, so onState listeners
        // see the new state.
        state = value ? STATE_PRESSED : STATE_READY;
        onState.dispatch(new Event("state"));
    }

    @Override
    protected void doDispose() {
        // Clearing onAction also clears onClick, since they are one dispatcher.
        onAction.removeAll();
        onState.removeAll();
        super.doDispose();
    }
}
