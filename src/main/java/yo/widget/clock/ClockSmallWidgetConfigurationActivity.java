/*
 * Gives the small clock widget its own configuration activity, unchanged from
 * WidgetConfigurationActivity.
 */
package yo.widget.clock;

import yo.widget.WidgetConfigurationActivity;

public class ClockSmallWidgetConfigurationActivity extends WidgetConfigurationActivity {
}
