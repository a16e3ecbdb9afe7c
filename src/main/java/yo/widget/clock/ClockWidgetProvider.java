/*
 * Declares its own widget provider class and inherits all behaviour from WidgetProvider.
 */
package yo.widget.clock;

import kg.WidgetProvider;

public class ClockWidgetProvider extends WidgetProvider {
}
