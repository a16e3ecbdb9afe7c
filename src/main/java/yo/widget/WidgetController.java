/*
 * Base for home-screen widget controllers that tie one WidgetInstance to its location's weather
 * and redraw through the subclass's updateViews. start subscribes listeners to the location, the
 * preferences and app-wide signals, then calls onStarted; dispose removes them and nulls
 * widgetState, which is what isDisposed checks. refreshWeather records the start time, attaches
 * finish listeners to any unfinished current-weather or forecast task and sets refreshing. Each
 * finish listener clears its task and calls onLoadFinished, which redraws only once both tasks are
 * gone. Static helpers build intents and pending intents, each pending intent drawing a fresh code
 * from the shared static request counter.
 */
package yo.widget;

import a6.AppWidgetManagers;
import platform.NetworkUtils;
import a6.PendingIntentCompat;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import locale.Localizer;

import events.EventSignal;

import app.main.LaunchIntents;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import k9.AppContext;

import kg.WidgetInstance;
import kg.WidgetState;

import m6.RuntimeFlags;

import n5.DebugLog;
import core.ThreadManager;

import nd.Location;
import geo.StateEvent;

import kotlin.Unit;

import rd.AppearanceSettings;
import rd.LocationSettings;
import rd.WeatherSettings;

import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task;

import weather.MomentWeather;
import td.WeatherDownloadTask;
import td.WeatherFormatter;

import u9.Preferences;

import weatherdata.PressureData;

import widgetmodel.WidgetSizeConfig;

import yo.app.R;
import yo.widget.small.NanoWidgetProvider;

public abstract class WidgetController {

    /**
     * Unchecked wrapper for any exception thrown while loadAppWidgetOptions reads the widget's
     * options from AppWidgetManager; it is not caught inside this class.
     */
    public static class WidgetServiceDeadException extends RuntimeException {
        public WidgetServiceDeadException(Exception exception) {
            super(exception);
        }
    }
    /**
     * 1000 ms, the period onLoadFinished uses to align the final redraw to whole seconds after the
     * refresh started.
     */
    private static final long ONE_SECOND_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Copied from the instance and sent as "extra_target_id" in the update pending intent.
     */
    protected final int targetId;
    protected final WidgetInstance locationInfo;

    protected Context context;

    public static boolean debugMode;
    /**
     * Fires "doUpdateRemoteViews" before every redraw attempt, even when updates are disabled; it
     * is cleared in dispose.
     */
    public EventSignal dispatcher  = new EventSignal();
    private String tag;
    protected WidgetState widgetState;
    private WidgetSizeConfig sizeInfo;

    /**
     * Static and shared by all controllers; it is pre-incremented, so the first code handed out is
     * 1001. Distinct request codes keep pending intents whose intents differ only in extras from
     * replacing one another.
     */
    public static int requestCounter = 1000;

    protected boolean disposed = false;
    /**
     * When false, updateRemoteViews still dispatches its event but builds no views.
     */
    public boolean updatesEnabled = true;
    protected boolean visible = true;
    private boolean started = false;
    /**
     * True while at least one tracked download task is unfinished; createRefreshIntent then
     * returns null and updateIfIdle does nothing.
     */
    protected boolean refreshing;
    /**
     * Set when refreshWeather starts; onLoadFinished measures elapsed time from it.
     */
    private long lastRefreshTime;
    private WidgetSettings settings;
    protected boolean forecastEnabled;
    /**
     * Non-null only while waiting for this task's finish signal; the finish listener and dispose
     * reset it to null.
     */
    private WeatherDownloadTask currentWeatherTask;
    private WeatherDownloadTask forecastTask;

    public void handleIntent(Intent intent) {
    }

    /**
     * An intent sent to the widget; a controller that takes it otherwise overrides this.
     */
    public void onReceive(Intent intent) {
        handleIntent(intent);
    }

    public WidgetController(Context context, WidgetInstance widgetInstance, String tag) {
        this.context = context;
        this.tag = tag;
        // Checked before any WidgetState is created, so a failing instance leaves no state behind.
        if (widgetInstance.locationId == null) {
            throw new IllegalStateException("locationId is null");
        }
        this.widgetState = new WidgetState(widgetInstance);
        this.targetId = widgetInstance.targetId;
        this.locationInfo = widgetInstance;
        logDebug(this.tag, "init: " + widgetInstance.widgetId);
        // Settings come from the app's widget manager and are read by applyTextColor.
        setSettings(AppContext.getInstance().getWidgetManager().getWidgetSettings());
    }

    /**
     * Opens the main screen with action "open" and the location, date and time extras; date and
     * time may be null. NEW_TASK is needed to start an activity from a non-activity context, and
     * CLEAR_TASK replaces any existing task.
     */
    public static void startLocationActivity(Context context, String locationId, String date, String time) {
        Intent intent = LaunchIntents.newMainIntent(context);
        intent.setAction("open");
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", date);
        intent.putExtra("time", time);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private void onLoadFinished(boolean force) {
        DebugLog.debug(tag, "onLoadFinish: f=%b", force);
        // While either task is still outstanding nothing is drawn; the last finish listener to run
        // performs the redraw.
        if (currentWeatherTask != null) {
            logDebug(tag, "onLoadFinish: tasks NOT ready");
            return;
        }
        if (forecastTask != null) {
            logDebug(tag, "onLoadFinish: tasks NOT ready");
            return;
        }
        // Example: refresh started at 10,000 ms and now is 12,350, so dt is 2350 and mod 350. That
        // is over 20, so the redraw is postponed 650 ms to the 3000 ms mark. With dt 3010, mod is
        // 10 and the redraw happens at once.
        long dt = System.currentTimeMillis() - this.lastRefreshTime;
        long mod = dt % ONE_SECOND_MS;
        if (!force && (mod > 20)) {
            long delay = ONE_SECOND_MS - mod;
            logDebug(tag, "onLoadFinish: delaying because of animation %d", delay);
            // The delayed call comes back through onDelayElapsed with force true, so it never
            // reschedules.
            ThreadManager.instance.getHandler().postDelayed(this::onDelayElapsed, delay);
            return;
        }
        DebugLog.log(tag, "onLoadFinish: all tasks finished");
        // Cleared before redrawing so createRefreshIntent returns a real pending intent again.
        this.refreshing = false;
        updateRemoteViews();
    }

    protected void onDataChanged() {
    }

    protected void onDelayedRefresh() {
    }

    /**
     * Broadcast to NanoWidgetProvider with the standard widget-update action. The "date" extra is
     * explicitly a null string, and FLAG_UPDATE_CURRENT replaces the extras of a matching pending
     * intent.
     */
    public static PendingIntent createUpdatePendingIntent(Context context, int appWidgetId, String locationId, int targetId) {
        Intent intent = new Intent(context, NanoWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", (String)null);
        intent.putExtra("extra_target_id", targetId);
        return PendingIntentCompat.getBroadcast(context, ++requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public WidgetSizeConfig getSizeInfo() {
        return this.sizeInfo;
    }

    private Unit onDelayElapsed() {
        // The widget may have been disposed while the call waited.
        if (isDisposed()) return null;
        // force skips the whole-second check, so this redraw happens now.
        onLoadFinished(true);
        return null;
    }

    public int getWidgetId() {
        return this.widgetState.getInstance().widgetId;
    }

    public String getTag() {
        return this.tag;
    }

    public WidgetState getWidgetState() {
        return this.widgetState;
    }

    public int nextRequestCode() {
        return ++requestCounter;
    }

    public WidgetSettings getSettings() {
        return settings;
    }

    /**
     * widgetState becomes null only at the end of dispose; the disposed flag is not consulted
     * here.
     */
    public boolean isDisposed() {
        return widgetState == null;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Options are loaded on every redraw, and WidgetServiceDeadException propagates because it is
     * thrown outside the try. The size config is built only for debug logging and is not stored in
     * the sizeInfo field. Exceptions from updateViews are logged and rethrown only when
     * throwOnError is set.
     */
    private void updateRemoteViews() {
        dispatcher.dispatch(new Event("doUpdateRemoteViews"));
        if (!updatesEnabled) {
            return;
        }
        Bundle appWidgetOptions = loadAppWidgetOptions();
        WidgetSizeConfig sizeInfo = new WidgetSizeConfig(appWidgetOptions);
        if (RuntimeFlags.debug) {
            if (sizeInfo.getSizes() != null) {
                for (SizeF size: sizeInfo.getSizes()) {
                    DebugLog.debug(getTag(), "updating view: widget size %s", size);
                }
            }
            else {
                DebugLog.debug(getTag(), "updating view: %s", sizeInfo);
            }
        }
        try {
            updateViews();
        }
        catch (Exception e) {
            DebugLog.error(e);
            if (RuntimeFlags.throwOnError) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reacts only when the state event reports a changed id, outside release mode and with network
     * available. It then asks the location manager for "current" weather of the location's id.
     */
    private EventListener<Event> locationChangeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            StateEvent e = (StateEvent)((DataEvent)event).data;
            if (!e.idChanged) return;
            if (DebugLog.releaseMode) return;
            if (!NetworkUtils.available) return;
            Location location = widgetState.getLocation();
            AppContext.getInstance().getLocationManager().loadWeather(location.getId(), "current");
        }
    };

    /**
     * On any preference change, copies the preferences' auto-update flag into this location's
     * weather settings.
     */
    private EventListener<Event> dayNightListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            boolean isNight = AppContext.getInstance().getPreferences().isAutoUpdate();
            Location location = widgetState.getLocation();
            location.locationSettings.weatherSettings.setAutoUpdate(isNight);
        }
    };

    private EventListener<Event> weatherRefreshListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Preferences preferences = AppContext.getInstance().getPreferences();
            WeatherSettings weatherSettings = widgetState.getLocation().locationSettings.weatherSettings;
            // The refresh time is reset to 0 before isRefreshDue is asked about it, so the due
            // check always sees 0.
            weatherSettings.setRefreshTime(0);
            if (preferences.isRefreshDue(weatherSettings.getRefreshTime())) {
                weatherSettings.getWeatherTask(true);
            }
            onDataChanged();
        }
    };

    private EventListener<Event> delayListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // When a refresh is due for the current refresh time, that time becomes the
            // "limit_background_weather_delay_ms" preference value; the subclass hook runs either
            // way.
            Preferences preferences = AppContext.getInstance().getPreferences();
            WeatherSettings weatherSettings = widgetState.getLocation().locationSettings.weatherSettings;
            if (preferences.isRefreshDue(weatherSettings.getRefreshTime())) {
                weatherSettings.setRefreshTime(preferences.getLong("limit_background_weather_delay_ms"));
            }
            onDelayedRefresh();
        }
    };

    /**
     * The location listener is attached first. Outside release mode, current weather is loaded
     * when the network is up and the appearance is marked initialized in default mode. The three
     * app-level listeners follow, and onStarted runs last so the subclass sees everything
     * subscribed; dispose removes the same listeners.
     */
    public void start() {
        if (DebugLog.enabled) {
            DebugLog.info("WidgetController.start(), id=" + getWidgetId());
        }
        started = true;
        Location location = widgetState.getLocation();
        location.onChange.add(locationChangeListener);

        LocationSettings locationSettings = location.locationSettings;
        Preferences preferences = AppContext.getInstance().getPreferences();
        if (!DebugLog.releaseMode) {
            if (NetworkUtils.available) {
                AppContext.getInstance().getLocationManager().loadWeather(widgetState.getInstance().locationId, "current");
            }
            WeatherSettings weatherSettings = locationSettings.weatherSettings;
            AppearanceSettings appearance = weatherSettings.getAppearance();
            appearance.initialized = true;
            appearance.setMode(AppearanceSettings.MODE_DEFAULT);
            weatherSettings.setAutoUpdate(preferences.isAutoUpdate());
        }

        preferences.changeSignal.add(dayNightListener);
        AppContext.getInstance().weatherSignal.add(weatherRefreshListener);
        AppContext.getInstance().delaySignal.add(delayListener);

        onStarted();
    }

    protected void setPressureText(RemoteViews remoteViews, int widgetTextView) {
        MomentWeather momentWeather = widgetState.getData().weather;
        PressureData pressure = momentWeather.pressure;
        String pressureString = Localizer.localize("Pressure") + " ";
        // Shows "Pressure " plus the formatted value only when pressure is provided and the moment
        // weather is loaded; otherwise it shows "Pressure ?".
        if (pressure.isProvided() && (momentWeather.loaded)) {
            pressureString = pressureString + WeatherFormatter.formatPressure(momentWeather);

            Float.isNaN(pressure.trend);
        }
        else {
            pressureString = pressureString + "?";
        }

        setTextView(remoteViews, widgetTextView, pressureString);
    }

    /**
     * Only reloads weather and redraws if idle; it does not track tasks or set refreshing the way
     * refreshWeather does.
     */
    public void forceRefresh() {
        widgetState.getLocation().reloadWeather(widgetState.getInstance().locationId);
        updateIfIdle();
    }

    public void updateIfIdle() {
        if (refreshing) return;
        updateRemoteViews();
    }

    protected abstract void onStarted();

    public abstract RemoteViews createRemoteViews();

    /**
     * With any theme other than the device theme, the alpha byte is forced to opaque: textColor
     * 0x336699 becomes 0xff336699.
     */
    protected void applyTextColor(RemoteViews remoteViews, int viewId) {
        if (getSettings().themeMode != WidgetSettings.ThemeMode.THEME_DEVICE) {
            remoteViews.setTextColor(viewId, 0xff000000 | settings.textColor);
        }
    }

    protected void setTextView(RemoteViews remoteViews, int viewId, String text) {
        remoteViews.setTextViewText(viewId, text);
        applyTextColor(remoteViews, viewId);
    }

    protected  void bindRefreshButton(RemoteViews remoteViews) {
        // While refreshing, createRefreshIntent returns null, so the button gets a null pending
        // intent.
        remoteViews.setOnClickPendingIntent(R.id.btn_refresh, createRefreshIntent());
    }

    private Intent buildRefreshIntent() {
        Intent intent = new Intent();
        intent.setAction("yo.widget.ACTION_REFRESH");
        // setPackage limits the broadcast to receivers in this app; the widget id travels as
        // "extra_widget_id".
        intent.setPackage(context.getPackageName());
        intent.putExtra("extra_widget_id", widgetState.getInstance().widgetId);
        return intent;
    }

    protected abstract void updateViews();

    protected PendingIntent createRefreshIntent() {
        if (refreshing) return null;
        Intent intent = buildRefreshIntent();
        int requestCode = ++requestCounter;
        return PendingIntentCompat.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected PendingIntent createProviderIntent() {
        int appWidgetId = widgetState.getInstance().widgetId;
        // Uses the location's current id rather than the instance's stored locationId.
        PendingIntent pendingIntent = createUpdatePendingIntent(context, appWidgetId, widgetState.getLocation().getId(), targetId);
        return pendingIntent;
    }

    /**
     * Finish listeners are detached first so a late task finish cannot reach onLoadFinished. Next
     * the location and app listeners are removed and the dispatcher cleared. onDispose runs while
     * widgetState is still usable, and widgetState is released and nulled last. A delayed
     * onDelayElapsed then sees isDisposed and returns.
     */
    public void dispose() {
        logDebug(tag, "dispose: id=%d", getWidgetId());
        disposed = true;
        Task currentTask;
        if (currentWeatherTask != null) {
            currentTask = currentWeatherTask;
            currentTask.onFinishSignal.remove(this.currentTaskFinishListener);
            currentWeatherTask = null;
        }
        Task forecastTask;
        if (this.forecastTask != null) {
            forecastTask = this.forecastTask;
            forecastTask.onFinishSignal.remove(this.forecastTaskFinishListener);
            this.forecastTask = null;
        }

        Location location = widgetState.getLocation();

        // The location listener exists only if start ran, so it is removed only when present.
        if (location.onChange.contains(locationChangeListener)) {
            location.onChange.remove(locationChangeListener);
        }
        AppContext.getInstance().getPreferences().changeSignal.remove(dayNightListener);
        AppContext.getInstance().weatherSignal.remove(weatherRefreshListener);
        AppContext.getInstance().delaySignal.remove(delayListener);

        dispatcher.clear();
        onDispose();

        widgetState.release();
        widgetState = null;
    }

    /**
     * Only logs the new size and orientation; it neither stores sizeInfo nor redraws.
     */
    public void onAppWidgetOptionsChanged(Bundle bundle) {
        WidgetSizeConfig sizeInfo = new WidgetSizeConfig(bundle);
        Configuration configuration = context.getResources().getConfiguration();
        boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        DebugLog.debug(this.tag, "onAppWidgetOptionsChanged: isPortrait=%b, %s", isPortrait, sizeInfo);
        dumpWidgetSize();
    }

    private void dumpWidgetSize() {
        // The system widget radius dimensions and OPTION_APPWIDGET_SIZES exist from API 31; the
        // dump also runs only in debug builds.
        if (Build.VERSION.SDK_INT < 31) return;
        if (!RuntimeFlags.debug) return;
        int radius = context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
        int innerRadius = context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_inner_radius);
        logDebug(tag, "dumpWidgetSize: inner radius %d, outer radius %d" , radius, innerRadius);
        Bundle options = loadAppWidgetOptions();
        ArrayList<SizeF> sizes = options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
        for (SizeF s : sizes) {
            logDebug(tag, "dumpWidgetSize: size - %s", s);
        }
    }

    /**
     * Ignored while a refresh is in progress. A null task counts as finished: debug builds throw,
     * other builds warn. The forecast task is checked only when forecastEnabled.
     */
    public void refreshWeather() {
        DebugLog.debug(this.tag, "onRefreshWeather: myIsRefreshing=%b", this.refreshing);
        if (this.refreshing) {
            return;
        }
        this.lastRefreshTime = System.currentTimeMillis();
        WeatherSettings weatherSettings = widgetState.getData().location.locationSettings.weatherSettings;
        WeatherDownloadTask task = weatherSettings.getWeatherTask(true);
        // a missing task counts as finished
        boolean finished = task == null || task.isFinished();
        boolean isRefreshing = false;
        if (task == null) {
            if (RuntimeFlags.debug) {
                throw new RuntimeException("currentWeatherReloadTask null");
            } else {
                DebugLog.warn("onWidgetRefresh", "currentWeatherReloadTask null");
            }
        } else if (!finished) {
            this.currentWeatherTask = task;
            this.currentWeatherTask.onFinishSignal.add(this.currentTaskFinishListener);
            isRefreshing = true;
        }
        DebugLog.debug(this.tag, "onRefreshWeather: currentWeatherReloadTask=%s, finished=%b", task, Boolean.valueOf(finished));
        if (this.forecastEnabled) {
            WeatherDownloadTask forecastTask = widgetState.getData().location.locationSettings.forecastSettings.getWeatherTask(true);
            boolean forecastFinished = forecastTask == null || forecastTask.isFinished();
            if (forecastTask == null) {
                if (RuntimeFlags.debug) {
                    throw new RuntimeException("forecastTask null");
                }
                DebugLog.warn("onWidgetRefresh", "forecastTask null");
            } else if (!forecastFinished) {
                this.forecastTask = forecastTask;
                this.forecastTask.onFinishSignal.add(this.forecastTaskFinishListener);
                isRefreshing = true;
            }
            DebugLog.debug(this.tag, "onRefreshWeather: forecastTask=%s, finished=%b", forecastTask, Boolean.valueOf(forecastFinished));
        }
        // If both tasks were already finished, refreshing stays false and the redraw below is
        // final, without onLoadFinished's alignment. Otherwise it draws the refreshing state, and
        // a finish listener triggers the later redraw.
        this.refreshing = isRefreshing;
        DebugLog.debug(this.tag, "onRefreshWeather: show refreshing=%b", isRefreshing);
        updateRemoteViews();
    }

    /**
     * Detaches itself, clears the current-weather task and lets onLoadFinished decide; nothing is
     * redrawn while the forecast task is still pending.
     */
    private EventListener<Event> currentTaskFinishListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            logDebug(tag, "onEvent: %s, finished=%b", event, currentWeatherTask.isFinished());
            currentWeatherTask.onFinishSignal.remove(currentTaskFinishListener);
            currentWeatherTask = null;
            onLoadFinished(false);
        }
    };

    /**
     * Mirror of the current-weather listener; it detaches itself and clears the forecast task.
     */
    private EventListener<Event> forecastTaskFinishListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            logDebug(tag, "onEvent: %s, finished=%b", event, forecastTask.isFinished());
            forecastTask.onFinishSignal.remove(forecastTaskFinishListener);
            forecastTask = null;
            onLoadFinished(false);
        }
    };

    protected void logDebug(String logTag, String format, Object... args) {
        if (DebugLog.enabled) {
            DebugLog.debug(logTag, format, args);
        }
    }

    protected abstract void onDispose();

    @TargetApi(16)
    protected Bundle loadAppWidgetOptions() {
        AppWidgetManager manager = AppWidgetManagers.get(getContext());

        try {
            boolean trace = RuntimeFlags.trace;
            return manager.getAppWidgetOptions(widgetState.getInstance().widgetId);
        } catch (Exception e) {
            throw new WidgetServiceDeadException(e);
        }
    }

    protected void openLocationActivity() {
        openLocationActivityWith(null, null);
    }

    protected void openLocationActivityWith(String date, String time) {
        String locationId = widgetState.getLocation().getId();
        startLocationActivity(this.context, locationId, date, time);
    }

    protected Intent createWidgetIntentFor(Class<?> providerClass) {
        return createWidgetIntent(providerClass, context, widgetState.getInstance().widgetId);
    }

    /**
     * Intent to the given provider class with the widget id and "extra_new_widget" set to false,
     * flagged to start in a fresh, cleared task.
     */
    public static Intent createWidgetIntent(Class<?> providerClass, Context context, int widgetId) {
        Intent intent = new Intent(context, providerClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("extra_new_widget", false);
        return intent;
    }

    public Context getContext() {
        return context;
    }

    public void setUpdatesEnabled(boolean updatesEnabled) {
        this.updatesEnabled = updatesEnabled;
    }

    public void setSizeInfo(WidgetSizeConfig widgetSizeConfig) {
        this.sizeInfo = widgetSizeConfig;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setSettings(WidgetSettings settings) {
        this.settings = settings;
    }

    /**
     * Wraps the main intent with widget and location extras in an activity pending intent and
     * sends it at once; a cancelled intent is only printed.
     */
    protected void sendUpdateIntent() {
        Intent intent = LaunchIntents.newMainIntent(context);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetState.getInstance().widgetId);
        intent.putExtra("locationId", widgetState.getLocation().getId());
        PendingIntent pendingIntent = PendingIntentCompat.getActivity(getContext(), nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
