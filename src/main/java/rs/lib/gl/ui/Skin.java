/*
 * Works out its colour and alpha from keyed UI manager values or fixed fallbacks, then applies
 * them to the content in updateState. Each change of a key, a fixed value, or the pressed or
 * highlighted state calls updateState again. Colours are applied as rgb multipliers through tint,
 * which Button also uses for icons. Layout stretches the content to the skin's size once that size
 * is known.
 */
package rs.lib.gl.ui;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.SizedObject;
import rs.lib.mp.pixi.Stage;
import ui.UiManager;

/**
 * A skin drawn by one display object, stretched to the skin's size. Its colour and alpha come from
 * the UI manager's values under the given keys, or else from fixed values, with their own pair for
 * the pressed state; a highlighted skin takes the "highlightColor" value.
 */
public class Skin extends ButtonSkin {
    private final DisplayObject content;
    private String alphaKey;
    private String colorKey;
    private String pressedAlphaKey;
    private String pressedColorKey;
    private float skinAlpha = 1f;
    /**
     * NaN means the pressed state keeps the normal alpha.
     */
    private float pressedSkinAlpha = Float.NaN;
    /**
     * -1 means no tint, so the content keeps its current colour multipliers.
     */
    private int skinColor = -1;
    /**
     * -1 means the pressed state keeps the normal colour.
     */
    private int pressedSkinColor = -1;

    public Skin() {
        this(null);
    }

    public Skin(DisplayObject content) {
        this.content = content;
        if (content != null) addChild(content);
    }

    public DisplayObject getContent() {
        return content;
    }

    public void setAlphaKey(String value) {
        alphaKey = value;
        updateState();
    }

    public void setColorKey(String value) {
        colorKey = value;
        updateState();
    }

    public void setPressedAlphaKey(String value) {
        pressedAlphaKey = value;
        updateState();
    }

    public void setPressedColorKey(String value) {
        pressedColorKey = value;
        updateState();
    }

    public void setSkinAlpha(float value) {
        skinAlpha = value;
        // Clearing the key makes the fixed value take effect; the same holds for the other fixed
        // setters.
        alphaKey = null;
        updateState();
    }

    public void setPressedSkinAlpha(float value) {
        pressedSkinAlpha = value;
        pressedAlphaKey = null;
        updateState();
    }

    public void setSkinColor(int value) {
        skinColor = value;
        colorKey = null;
        updateState();
    }

    public void setPressedSkinColor(int value) {
        pressedSkinColor = value;
        pressedColorKey = null;
        updateState();
    }

    private UiManager findUiManager() {
        Stage stage = getStage();
        if (stage == null && Stage.Companion.hasInstance()) stage = Stage.Companion.getInstance();
        return stage == null ? null : stage.getUiManager();
    }

    private float alphaOf(UiManager ui, String key, float value) {
        // A key, or no UI manager, falls back to the fixed value; so does a value that is not a
        // number.
        if (key == null || ui == null) return value;
        Object v = ui.getValue(key);
        return v instanceof Number ? ((Number) v).floatValue() : value;
    }

    private int colorOf(UiManager ui, String key, int value) {
        return key == null || ui == null || ui.getValue(key) == null ? value : ui.getColor(key);
    }

    public int getSkinColor() {
        UiManager ui = findUiManager();
        int color = colorOf(ui, colorKey, skinColor);
        // Layers apply in order: base, then pressed, then highlight. Example: skinColor 0xffffff,
        // pressed, no pressed colour set and no pressedColorKey gives 0xffffff; with a
        // pressedColorKey whose value exists, that value wins.
        if (isPressed()) color = colorOf(ui, pressedColorKey, pressedSkinColor == -1 ? color : pressedSkinColor);
        // Applies only when the manager has a "highlightColor" value; otherwise the colour so far
        // stays.
        if (isHighlighted()) color = colorOf(ui, "highlightColor", color);
        return color;
    }

    public float getSkinAlpha() {
        UiManager ui = findUiManager();
        float alpha = alphaOf(ui, alphaKey, skinAlpha);
        if (isPressed()) alpha = alphaOf(ui, pressedAlphaKey, Float.isNaN(pressedSkinAlpha) ? alpha : pressedSkinAlpha);
        return alpha;
    }

    @Override
    protected void updateState() {
        // A skin without content has nothing to draw.
        if (content == null) return;
        int color = getSkinColor();
        if (color != -1) tint(content, color);
        content.setAlpha(getSkinAlpha());
    }

    /** Sets the rgb multipliers of the object's colour transform, which its children share. */
    static void tint(DisplayObject d, int color) {
        float[] ct = d.requestColorTransform();
        // Worked example: 0xff8000 gives multipliers 1.0, about 0.502 and 0; bits above the lowest
        // 24 are ignored.
        ct[4] = ((color >> 16) & 0xff) / 255f;
        ct[5] = ((color >> 8) & 0xff) / 255f;
        ct[6] = (color & 0xff) / 255f;
        d.applyColorTransform();
    }

    @Override
    protected void doStageAdded() {
        // Runs before the base step, so keyed values resolve against the manager of the stage just
        // joined.
        updateState();
        super.doStageAdded();
    }

    @Override
    protected void doLayout() {
        // Until both sides are known (not NaN), the content keeps its own size.
        if (content instanceof SizedObject && !Float.isNaN(getWidth()) && !Float.isNaN(getHeight())) {
            ((SizedObject) content).setSize(getWidth(), getHeight());
        }
        if (content instanceof rs.lib.mp.gl.display.GlSizedObject) ((rs.lib.mp.gl.display.GlSizedObject) content).validate();
    }
}
