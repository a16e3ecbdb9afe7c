/*
 * Declares an empty configuration activity subclass; WidgetConfigurationActivity does all of its
 * work.
 */
package yo.widget.small;

import yo.widget.WidgetConfigurationActivity;

public class NanoWidgetConfigurationActivity extends WidgetConfigurationActivity {
}
