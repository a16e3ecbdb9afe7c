/*
 * Declares its own configuration activity class; WidgetConfigurationActivity supplies everything
 * it does.
 */
package yo.widget.forecast;

import yo.widget.WidgetConfigurationActivity;

public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {
}
