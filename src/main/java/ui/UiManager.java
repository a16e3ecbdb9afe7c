/*
 * Holds per-stage UI state. Four scale fields start from the system display density, and
 * setFontScale keeps them equal. A single Theme is returned by all of the skin, theme and font
 * getters. A map of named values starts with default colours and alphas; colours are Integer RGB
 * values and alphas are Floats. dispose disposes the theme and empties the map, after which
 * getValue returns null and getColor returns 0 for every key.
 */
package ui;

import android.content.res.Resources;

import java.util.HashMap;

import rs.lib.gl.ui.Theme;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;

/**
 * The stage's UI settings: density scales, the theme (skin) and named values such as colours and
 * alphas.
 */
public class UiManager {
    public final Stage stage;
    public float density;
    public float scale;
    public float dpScale;
    public float dpiScale;
    public Object scheme;
    /** The window (dialog) shown over the stage, if any. */
    public DisplayObject activeWindow;
    protected Object focusManager;
    private Theme skin;
    private final HashMap<String, Object> values = new HashMap<>();

    public UiManager(Stage stage) {
        this.stage = stage;
        // Uses the system resources, so no Context is needed, and every stage starts from the same
        // density.
        density = Resources.getSystem().getDisplayMetrics().density;
        scale = density;
        dpScale = density;
        dpiScale = density;
        values.put("alpha", 1f);
        // Colours are 0xRRGGBB ints with no alpha byte; alpha is kept in separate entries such as
        // "alpha".
        values.put("color", 0xffffff);
        values.put("focusColor", 0x3399ff);
        values.put("backgroundAlpha", 0.55f);
        values.put("backgroundColor", 0x222222);
        values.put("darkBackgroundAlpha", 0.75f);
        values.put("darkBackgroundColor", 0x000000);
        values.put("highlightColor", 0xffcc00);
    }

    public Theme getSkin() {
        return skin;
    }

    public void setSkin(Theme value) {
        skin = value;
    }

    public Theme getTheme() {
        return skin;
    }

    public Theme getFontStyles() {
        return skin;
    }

    public Theme getFonts() {
        return skin;
    }

    /** The one scale of the UI: its sizes and fonts. */
    public void setFontScale(float value) {
        // All four fields get the same value, replacing the system density the constructor set.
        density = value;
        scale = value;
        dpScale = value;
        dpiScale = value;
    }

    public Object getFocusManager() {
        return focusManager;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public int getColor(String key) {
        Object v = values.get(key);
        // Any Number converts, so getColor("alpha") gives 1 from the Float 1f. A missing key or a
        // non-numeric value gives 0.
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public void dispose() {
        if (skin != null) {
            skin.dispose();
            skin = null;
        }
        values.clear();
    }
}
