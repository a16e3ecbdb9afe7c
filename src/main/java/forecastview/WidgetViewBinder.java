/*
 * Builds a fresh style binding for one widget from the widgets' shared settings and the instance's
 * own settings.
 */
package forecastview;

import kg.WidgetInstance;
import yo.widget.WidgetSettings;
import yo.widget.ThemeSettings;

/**
 * The style of one widget from the widgets' shared settings and its own.
 */
public class WidgetViewBinder {
    public static pg.WidgetStyle bind(WidgetSettings settings, WidgetInstance instance) {
        pg.WidgetStyle binding = new pg.WidgetStyle();
        binding.iconSet = settings.getIconSet();
        binding.widgetId = instance.widgetId;
        binding.roundedTop = instance.getSettings().rounded;
        binding.textColor = settings.textColor;
        // The theme is matched by constant name. valueOf throws IllegalArgumentException when
        // ThemeSettings.Theme has no constant of that name.
        binding.theme = ThemeSettings.Theme.valueOf(settings.themeMode.name());
        return binding;
    }
}
