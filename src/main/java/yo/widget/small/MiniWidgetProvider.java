/*
 * Declares a provider class with no members of its own beyond WidgetProvider's.
 */
package yo.widget.small;

import kg.WidgetProvider;

public class MiniWidgetProvider extends WidgetProvider {
}
