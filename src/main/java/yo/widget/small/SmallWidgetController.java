/*
 * Builds RemoteViews for one widget instance and pushes them to AppWidgetManager again whenever
 * the moment model signals a change. onStarted renders once and subscribes to deltaSignal, and
 * onDispose unsubscribes, so the two must pair up. Each render makes a fresh WidgetModelBuilder
 * and keeps it, so that handleIntent passes intents to the latest one.
 */
package yo.widget.small;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.widget.forecast.ForecastStyle;
import forecastview.WidgetViewBinder;
import kg.WidgetInstance;
import rg.WidgetModelBuilder;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.widget.WidgetController;

/**
 * The small and medium widgets: temperature, wind and feels-like of the location, in the
 * widget's own colours. A tap selects the location in the app, or opens it.
 */
public class SmallWidgetController extends WidgetController {
    /**
     * Kept as a single instance so that onDispose removes the same listener object that onStarted
     * added.
     */
    private final EventListener<Event> momentListener = e -> updateIfIdle();
    /**
     * Null until the first createRemoteViews, then replaced on every render.
     */
    private WidgetModelBuilder builder;

    public SmallWidgetController(Context context, WidgetInstance instance) {
        super(context, instance, "SmallWidgetController");
    }

    @Override
    protected void onStarted() {
        // Renders before subscribing, so the widget has views before any delta arrives.
        updateIfIdle();
        widgetState.getMomentModel().deltaSignal.add(momentListener);
    }

    @Override
    protected void onDispose() {
        widgetState.getMomentModel().deltaSignal.remove(momentListener);
    }

    @Override
    public RemoteViews createRemoteViews() {
        ForecastStyle style = widgetState.getInstance().getSettings();
        builder = new WidgetModelBuilder(widgetState.getMomentModel(), widgetState.getLocation());
        builder.widgetStyle = WidgetViewBinder.bind(getSettings(), widgetState.getInstance());
        // The builder gives the model's background this colour.
        builder.textColor = style.baseColor;
        // Transparent overrides opacity and gives alpha 0; otherwise opacity is a percentage, for
        // example 80 gives 0.8f.
        builder.backgroundAlpha = style.transparent ? 0 : style.opacity / 100f;
        builder.setForceRefresh(true);
        return builder.createWidgetModel().buildRemoteViews();
    }

    @Override
    protected void updateViews() {
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), createRemoteViews());
    }

    @Override
    public void handleIntent(Intent intent) {
        // Intents that arrive before the first render are dropped.
        if (builder != null) {
            builder.onLocationIntent(intent);
        }
    }
}
