/*
 * Builds the forecast widget's RemoteViews for one location and answers its taps. The host first
 * hands in the style binding, size, intent factories and view updater, and createRemoteViews then
 * reads them all. It fills in the name and the day row itself and leaves the hourly bar to
 * ForecastTimeBarView, working over a copy of the moment moved to the selected day. Location
 * changes are passed on through events so the host builds the views again, and dispose drops those
 * listeners.
 */
package forecastview;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.moment.MomentModel;
import app.time.DateFormatter;
import app.widget.forecast.ForecastStyle;
import app.widget.forecast.ForecastTimeBarView;
import core.ThreadManager;
import k9.LocationChangedEvent;
import locale.LocaleNames;
import locale.Localizer;
import location.LocationInfo;
import nd.Location;
import prefs.LicenseState;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.Moment;
import k7.UnitFormatter;
import weather.MomentWeather;
import yo.app.R;
import yo.widget.ThemeSettings;
import yo.widget.WidgetController;
import yo.widget.forecast.DateIntentFactory;
import yo.widget.forecast.RemoteViewsUpdater;
import yo.widget.forecast.TimeIntentFactory;

/**
 * One size of the forecast widget: the location's name, a row of days from today and the hourly
 * time bar of the selected day. A day opens the app at that day; an hour comes back through
 * handleIntent and opens the app at that time. While the app runs unpaid, the hours of a day
 * other than today are locked.
 */
public class ForecastWidgetView {
    /**
     * A day in milliseconds as a long, so day * DAY_MS is worked out in long arithmetic.
     */
    private static final long DAY_MS = 24 * 3600000L;
    /**
     * Upper bound on the day row, however wide the widget is.
     */
    private static final int MAX_DAYS = 5;

    /**
     * Told when the view must be made again.
     */
    public final Signal<Event> events = new Signal<>();
    private final MomentModel momentModel;
    private final Context context = ThreadManager.instance.getContext();
    /**
     * On each build this receives the model's moment through assign and is then moved to the
     * selected day. Only this copy is moved; the model's moment is just read.
     */
    private final Moment moment = new Moment();
    private pg.WidgetStyle binding;
    private ForecastStyle style = new ForecastStyle();
    private int width;
    private DateIntentFactory dateIntentFactory;
    private TimeIntentFactory timeIntentFactory;
    private RemoteViewsUpdater viewUpdater;
    /**
     * Days counted from today, with 0 for today. It picks both the highlighted cell and the day
     * the time bar shows.
     */
    private int selectedDay;

    public ForecastWidgetView(MomentModel momentModel) {
        this.momentModel = momentModel;
    }

    public void bind(pg.WidgetStyle binding) {
        this.binding = binding;
    }

    public void setSize(int width, int height, boolean isPortrait) {
        // Only the width is kept. It decides how many day cells fit and how wide the time bar is.
        this.width = width;
    }

    public void setDateIntentFactory(DateIntentFactory factory) {
        dateIntentFactory = factory;
    }

    public void setTimeIntentFactory(TimeIntentFactory factory) {
        timeIntentFactory = factory;
    }

    public void setViewUpdater(RemoteViewsUpdater updater) {
        viewUpdater = updater;
    }

    public void setSettings(ForecastStyle style) {
        this.style = style;
    }

    public void setSelectedDay(int day) {
        selectedDay = day;
    }

    public void setRefreshing(boolean refreshing) {
    }

    public void setVisible(boolean visible) {
    }

    public void onLocationChanged(LocationChangedEvent event) {
        // Forwards the event unchanged to the listeners of events.
        events.dispatch(event);
    }

    /**
     * An hour of the time bar was tapped: the app opens at its time, or now without one.
     */
    public void handleIntent(Intent intent) {
        // Any missing extra reaches startLocationActivity as null.
        WidgetController.startLocationActivity(context, intent.getStringExtra("locationId"), intent.getStringExtra("date"), intent.getStringExtra("time"));
    }

    public RemoteViews createRemoteViews() {
        // bind, setDateIntentFactory, setTimeIntentFactory and setViewUpdater must all be called
        // first. This build uses the binding, both factories and the updater.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_layout);
        Location location = momentModel.location;
        LocationInfo info = location.getInfo();
        // Until the location's info is known the widget shows no days and no hours.
        if (info != null) {
            setText(views, R.id.location_name, info.name());
            float zone = info.getTimeZone();
            // Midnight of today in the location's own zone; every day start is counted from it.
            long todayStart = DateFormatter.dayStart(DateFormatter.nowInZone(zone));
            addDays(views, location, info, todayStart);
            moment.assign(momentModel.moment);
            // For a day other than today, the copy is set to that day's noon. With selectedDay 2
            // it becomes todayStart plus two days plus twelve hours.
            if (selectedDay != 0) {
                moment.setLocalTime(todayStart + selectedDay * DAY_MS + DAY_MS / 2);
            }
            ForecastTimeBarView bar = new ForecastTimeBarView(context, moment, location, style, timeIntentFactory);
            bar.setBarWidth(width);
            // The bar is locked unless the licence is unlimited.
            bar.setLocked(!LicenseState.INSTANCE.isUnlimited());
            bar.update(views);
        }
        // Runs on every build, whether or not the location info is known.
        viewUpdater.decorate(views);
        return views;
    }

    /**
     * As many days as the width holds, while the forecast reaches their noon; today shows the
     * current temperature.
     */
    private void addDays(RemoteViews views, Location location, LocationInfo info, long todayStart) {
        views.removeAllViews(R.id.days_row);
        int cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
        // Gives at least one cell and at most MAX_DAYS. A width of 700 with 160-pixel cells gives
        // 4, and a width under one cell still gives 1.
        int count = Math.max(1, Math.min(MAX_DAYS, width / cellWidth));
        for (int day = 0; day < count; day++) {
            long dayStart = todayStart + day * DAY_MS;
            MomentWeather current = location.weather.data.current;
            // Every day looks up the forecast at its noon in the location's zone. Today then shows
            // the current reading instead, or "?" when none is provided. A later day without
            // forecast ends the row, so the days shown have no gaps.
            float t = location.weather.getRepository().temperatureAt(DateFormatter.fromZone(dayStart + DAY_MS / 2, info.getTimeZone()));
            if (day == 0) {
                t = current.temperature.isProvided() ? current.temperature.getValue() : Float.NaN;
            } else if (Float.isNaN(t)) {
                break;
            }
            String temperature = Float.isNaN(t) ? "?" : UnitFormatter.format("temperature", t, false) + "\u00B0";
            RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.forecast_day_cell);
            // dayOfWeek counts from 1, since 1 is taken off to index the short day names.
            String name = day == 0 ? Localizer.get("Today") : LocaleNames.shortDayNames()[DateFormatter.dayOfWeek(dayStart) - 1];
            setText(cell, R.id.day_name, name);
            setText(cell, R.id.day_temperature, temperature);
            // Only the selected day's cell gets a background colour.
            if (day == selectedDay) {
                cell.setInt(R.id.day_cell, "setBackgroundColor", 0x40ffffff);
            }
            // Each cell opens the app at its own day through dateIntentFactory.
            cell.setOnClickPendingIntent(R.id.day_cell, dateIntentFactory.create(day, true, info, dayStart));
            views.addView(R.id.days_row, cell);
        }
    }

    private void setText(RemoteViews views, int viewId, String text) {
        views.setTextViewText(viewId, text);
        // Unless the device theme is chosen, the text takes the binding's colour with its top byte
        // forced to 0xff. This makes it fully opaque.
        if (binding.theme != ThemeSettings.Theme.THEME_DEVICE) {
            views.setTextColor(viewId, 0xff000000 | binding.textColor);
        }
    }

    public void dispose() {
        events.clear();
    }
}
