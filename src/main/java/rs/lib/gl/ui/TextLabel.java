/*
 * Reuses Button's content keys under property names, so the theme's values set the text's alpha
 * and colour. A target alpha is applied to the whole label right away.
 */
package rs.lib.gl.ui;

/**
 * A button that only shows its text: a hint over the landscape, whose alpha and colour the theme
 * gives under the named properties.
 */
public class TextLabel extends Button {
    public void setAlphaProperty(String name) {
        // Sets the content alpha key, the same as setContentAlphaKey.
        setSkinName(name);
    }

    public void setColorProperty(String name) {
        // Sets the content colour key, the same as setContentColorKey.
        setColorName(name);
    }

    /**
     * The alpha the label shows at.
     */
    public void setTargetAlpha(float value) {
        setAlpha(value);
    }

    /**
     * The label takes its target alpha at once, with no animation.
     */
    public void setAlphaAnimationDuration(long ms) {
    }
}
