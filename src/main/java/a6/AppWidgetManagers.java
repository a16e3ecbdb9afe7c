/*
 * Gives the system's AppWidgetManager for a context through one static call; the class has no
 * instances.
 */
package a6;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public class AppWidgetManagers {
    private AppWidgetManagers() {
    }

    public static AppWidgetManager get(Context context) {
        return AppWidgetManager.getInstance(context);
    }
}
