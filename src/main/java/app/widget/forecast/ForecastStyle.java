/*
 * Holds appearance settings for the forecast time bar and compares two instances field by field.
 */
package app.widget.forecast;

import java.util.Objects;

public class ForecastStyle {
    public boolean customColors;
    public int baseColor;

    public boolean enabled = true;

    /**
     * RGB value that the time bar uses as a colour filter once full alpha is added, and as a cell
     * background when custom colours are off; null skips those backgrounds.
     */
    public Integer tint = 0x000000;

    public boolean showIcon = true;

    public int opacity = 75;

    public int textSizeDp = 12;

    public int tickCount = 10;

    public boolean showLabels;

    /**
     * Fraction from 0 to 1, scaled to 0-255 for cell alpha; a value of 0.4 or less also raises the
     * opacity of the time label.
     */
    public float alphaLevel;

    public int spacing;

    public int margin;

    public int padding;

    public int iconSize;

    public boolean rounded;

    public Integer textColor;

    public String fontName;

    /**
     * Applied as each cell's background colour after the cell is styled.
     */
    public int shadowLevel;

    /**
     * Colour of the marker shown in the current cell.
     */
    public int accentLevel;

    public boolean transparent;

    public boolean compact;

    /**
     * Identical references return true at once; otherwise every one of the twenty-one fields is
     * compared, and the Integer and String fields use Objects.equals, so two nulls match.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = super.equals(obj);
        if (isEqual) return true;

        ForecastStyle other = (ForecastStyle) obj;

        isEqual = true;
        isEqual &= opacity == other.opacity;
        isEqual &= textSizeDp == other.textSizeDp;
        isEqual &= tickCount == other.tickCount;
        isEqual &= showIcon == other.showIcon;
        isEqual &= showLabels == other.showLabels;
        isEqual &= alphaLevel == other.alphaLevel;
        isEqual &= rounded == other.rounded;
        isEqual &= shadowLevel == other.shadowLevel;
        isEqual &= transparent == other.transparent;
        isEqual &= accentLevel == other.accentLevel;
        isEqual &= Objects.equals(fontName, other.fontName);
        isEqual &= iconSize == other.iconSize;
        isEqual &= spacing == other.spacing;
        isEqual &= margin == other.margin;
        isEqual &= padding == other.padding;
        isEqual &= Objects.equals(tint, other.tint);
        isEqual &= compact == other.compact;
        isEqual &= enabled == other.enabled;
        isEqual &= Objects.equals(textColor, other.textColor);
        isEqual &= baseColor == other.baseColor;
        isEqual &= customColors == other.customColors;

        return isEqual;
    }
}
