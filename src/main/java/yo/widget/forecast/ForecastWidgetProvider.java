/*
 * Declares a provider class with no members, so every behaviour comes from WidgetProvider.
 */
package yo.widget.forecast;

import kg.WidgetProvider;

public class ForecastWidgetProvider extends WidgetProvider {
}
