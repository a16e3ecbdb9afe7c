/*
 * Gives the clock widget its own configuration activity, unchanged from
 * WidgetConfigurationActivity; ClockWidgetHost's config button opens it.
 */
package yo.widget.clock;

import yo.widget.WidgetConfigurationActivity;

public class ClockWidgetConfigurationActivity extends WidgetConfigurationActivity {
}
