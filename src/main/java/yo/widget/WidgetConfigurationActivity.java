/*
 * Accepts a widget's configuration at once: it echoes the widget id back with RESULT_OK, which
 * Android needs to keep a newly added widget, and finishes without showing anything.
 */
package yo.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened when a widget is added and from its configuration button. A widget takes the app's
 * widget style and selected location, so its configuration is accepted as it is.
 */
public class WidgetConfigurationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives INVALID_APPWIDGET_ID, which is echoed back as it is.
        int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        finish();
    }
}
