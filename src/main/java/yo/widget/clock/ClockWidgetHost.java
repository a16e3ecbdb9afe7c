/*
 * Hosts a clock widget. A ClockWidgetController builds its RemoteViews and asks for redraws
 * through its update signal; once the host has started, moment changes ask for redraws too. Each
 * redraw rebuilds the style from the shared WidgetSettings and the size from the widget's options,
 * then pushes the views to AppWidgetManager.
 */
package yo.widget.clock;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import a6.DpConverter;
import clock.widget.ClockWidgetController;
import clock.widget.WidgetHost;
import kg.WidgetInstance;
import model.ActionIntent;
import model.WidgetModel;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import widgetmodel.WidgetSizeConfig;
import yo.widget.WidgetSettings;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;

/**
 * The clock widgets: a ClockWidgetController makes their views, in the widgets' style and sized
 * to the cell the widget has.
 */
public class ClockWidgetHost extends WidgetController implements WidgetHost {
    private final ClockWidgetController clock;
    /**
     * Kept in a field so onDispose can remove the very listener onStarted added.
     */
    private final EventListener<Event> momentListener = e -> updateIfIdle();

    public ClockWidgetHost(Context context, WidgetInstance instance) {
        super(context, instance, "ClockWidgetHost");
        clock = new ClockWidgetController(new WidgetModel(widgetState));
        clock.attach(this);
        clock.updateSignal.add(e -> updateIfIdle());
    }

    @Override
    protected void onStarted() {
        clock.startTimers();
        updateIfIdle();
        widgetState.getMomentModel().deltaSignal.add(momentListener);
    }

    @Override
    protected void onDispose() {
        widgetState.getMomentModel().deltaSignal.remove(momentListener);
        clock.dispose();
    }

    @Override
    public RemoteViews createRemoteViews() {
        WidgetSettings settings = getSettings();
        // The theme is converted by constant name, so ThemeMode and WidgetInfo.Theme must keep
        // matching names or valueOf throws IllegalArgumentException.
        clock.widgetInfo = new WidgetInfo(WidgetInfo.Theme.valueOf(settings.themeMode.name()), settings.textColor, settings.boldFont, settings.getIconSet());
        // A portrait home screen gives the cell the smallest width and the largest height.
        WidgetSizeConfig size = new WidgetSizeConfig(loadAppWidgetOptions());
        // The sizes come from the options in dp and are converted to this device's pixels.
        clock.setCellWidth(DpConverter.dpToPx(context, size.portraitWidth));
        clock.setCellHeight(DpConverter.dpToPx(context, size.portraitHeight));
        clock.setRefreshing(refreshing);
        clock.setConfigButton(new ActionIntent(context, createWidgetIntentFor(ClockWidgetConfigurationActivity.class), nextRequestCode(), true));
        RemoteViews views = clock.createView();
        // The refresh button is bound after the clock builds the views, onto the views it
        // returned.
        bindRefreshButton(views);
        return views;
    }

    @Override
    protected void updateViews() {
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), createRemoteViews());
    }
}
