/*
 * Hands the app's widget broadcasts to the host, always inside AppContext.addOnReady, so nothing
 * runs before the host is ready. onReceive sorts them first. A refresh request goes to the update
 * queue, and an update meant for one widget id goes whole to the widget manager. Anything else
 * goes to the base class, which calls back the overrides below, and each of those forwards its ids
 * or options to the widget manager.
 */
package kg;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import k9.AppContext;

/**
 * The base of the app's widget providers: it hands the system's calls, the widgets' own intents
 * (an update for one widget id) and their refresh requests to the widget manager, once the app's
 * host is ready.
 */
public class WidgetProvider extends AppWidgetProvider {
    public static final String ACTION_REFRESH = "yo.widget.ACTION_REFRESH";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppContext host = AppContext.getInstance();
        if (ACTION_REFRESH.equals(intent.getAction())) {
            // A missing id is passed on as INVALID_APPWIDGET_ID, and the return keeps the base
            // class from ever seeing this action.
            int widgetId = intent.getIntExtra("extra_widget_id", AppWidgetManager.INVALID_APPWIDGET_ID);
            host.addOnReady(() -> host.getUpdateQueue().requestRefresh(widgetId));
            return;
        }
        // The system's own update carries the EXTRA_APPWIDGET_IDS array, so an update with only
        // the single EXTRA_APPWIDGET_ID is taken as a widget's own intent.
        boolean isWidgetIntent = AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                && !intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);
        if (isWidgetIntent) {
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            host.addOnReady(() -> host.getWidgetManager().onIntent(widgetId, intent));
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppContext host = AppContext.getInstance();
        // getClass() tells the manager which provider subclass these ids belong to.
        host.addOnReady(() -> host.getWidgetManager().onUpdate(getClass(), appWidgetIds));
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        AppContext host = AppContext.getInstance();
        host.addOnReady(() -> host.getWidgetManager().onOptionsChanged(appWidgetId, newOptions));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        AppContext host = AppContext.getInstance();
        host.addOnReady(() -> host.getWidgetManager().onDeleted(appWidgetIds));
    }
}
