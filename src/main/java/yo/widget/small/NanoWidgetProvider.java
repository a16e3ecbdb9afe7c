/*
 * Declares a provider class whose whole behaviour is inherited from WidgetProvider.
 */
package yo.widget.small;

import kg.WidgetProvider;

public class NanoWidgetProvider extends WidgetProvider {
}
