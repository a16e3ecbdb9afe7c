/*
 * Declares a configuration activity that adds nothing to WidgetConfigurationActivity, whose
 * behaviour it inherits whole.
 */
package yo.widget.inspector;

import yo.widget.WidgetConfigurationActivity;

public class InspectorWidgetConfigurationActivity extends WidgetConfigurationActivity {
}
