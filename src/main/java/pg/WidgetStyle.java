package pg;

import yo.widget.ThemeSettings;

/**
 * The style one widget is drawn with.
 */
public class WidgetStyle {
    public String iconSet;
    public int widgetId;
    public boolean roundedTop;
    public int textColor;
    public ThemeSettings.Theme theme;
}
