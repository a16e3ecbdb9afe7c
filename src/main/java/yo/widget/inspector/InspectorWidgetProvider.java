/*
 * Declares an empty subclass of WidgetProvider, so all of its widget behaviour is inherited.
 */
package yo.widget.inspector;

import kg.WidgetProvider;

public class InspectorWidgetProvider extends WidgetProvider {
}
