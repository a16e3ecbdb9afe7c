/*
 * Three widget themes, with the same constant names as WidgetSettings.ThemeMode and
 * WidgetInfo.Theme.
 */
package yo.widget;

/**
 * The themes a widget is drawn in, as its view binder names them.
 */
public class ThemeSettings {
    public enum Theme {
        THEME_DEVICE, THEME_DARK, THEME_LIGHT
    }
}
