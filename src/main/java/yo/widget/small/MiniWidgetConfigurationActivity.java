/*
 * Declares a configuration activity class that inherits all its work from
 * WidgetConfigurationActivity.
 */
package yo.widget.small;

import yo.widget.WidgetConfigurationActivity;

public class MiniWidgetConfigurationActivity extends WidgetConfigurationActivity {
}
