/*
 * A distinct provider class for the small clock widget; WidgetManager maps it to ClockWidgetHost.
 */
package yo.widget.clock;

import kg.WidgetProvider;

public class ClockSmallWidgetProvider extends WidgetProvider {
}
