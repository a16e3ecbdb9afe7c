/*
 * Shared style for all widgets, which ClockWidgetHost reads on every render, so a change to these
 * public fields shows at each widget's next redraw.
 */
package yo.widget;

import kg.WidgetInstance;

/**
 * The style the app's widgets share: theme, text colour, bold font and icon set. Each widget's
 * instance is found in the widget store.
 */
public class WidgetSettings {
    public enum ThemeMode {
        THEME_DEVICE, THEME_DARK, THEME_LIGHT
    }

    /**
     * In the device theme the layouts keep their own colours.
     */
    public ThemeMode themeMode = ThemeMode.THEME_DARK;
    public int textColor = 0xffffff;
    public boolean boldFont;
    /**
     * The icon set is fixed to "color" and has no setter.
     */
    private final String iconSet = "color";
    private final WidgetRepository store;

    public WidgetSettings(WidgetRepository store) {
        this.store = store;
    }

    public String getIconSet() {
        return iconSet;
    }

    /**
     * Delegates to the repository; returns null for an id it does not hold.
     */
    public WidgetInstance findWidget(int widgetId) {
        return store.get(widgetId);
    }
}
