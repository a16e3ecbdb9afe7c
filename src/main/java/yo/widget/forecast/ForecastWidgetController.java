/*
 * Runs one forecast home-screen widget by rebuilding its RemoteViews from ForecastWidgetView
 * objects and pushing them to AppWidgetManager. The constructor registers for orientation changes.
 * onStarted subscribes to location state, preferences, moment deltas and forecast-selection
 * changes, and onDispose detaches the same listener instances. Relevant events end in updateIfIdle
 * or updateWidget, and view events call updateViews directly. createRemoteViews first disposes the
 * previous views. On API 31 and later with reported sizes it builds one view per size; otherwise
 * it builds a single view sized for the current orientation. Each view receives the date and time
 * intent factories and this controller as its RemoteViewsUpdater.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SizeF;
import android.widget.RemoteViews;

import app.location.ForecastSelection;
import app.main.LaunchIntents;
import app.moment.MomentDelta;
import app.moment.MomentModel;
import app.time.DateFormatter;

import a6.DpConverter;
import platform.NetworkUtils;
import a6.PendingIntentCompat;

import k9.AppContext;
import k9.LocationChangedEvent;

import kg.WidgetInstance;
import widgetmodel.WidgetSizeConfig;

import n5.DebugLog;

import nd.Location;
import location.LocationInfo;
import geo.StateEvent;

import forecastview.ForecastWidgetView;
import forecastview.WidgetViewBinder;

import rd.AppearanceSettings;
import rd.LocationSettings;
import rd.WeatherSettings;

import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import u9.Preferences;

import render.ViewUpdater;

import yo.app.R;
import yo.widget.WidgetController;
import yo.widget.WidgetSettings;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForecastWidgetController extends WidgetController implements RemoteViewsUpdater {
	/**
	 * Size config built from widget options, written by getConfig and by
	 * onAppWidgetOptionsChanged.
	 */
	private WidgetSizeConfig config;
	/**
	 * Views from the latest createRemoteViews; clearViews disposes and empties them before each
	 * rebuild and on dispose, and onReceive routes intents to the first.
	 */
	private List<ForecastWidgetView> widgets;
	/**
	 * Listeners are kept in fields so the identical instance can be detached in onDispose; a new
	 * lambda at detach time would not match the registered one.
	 */
	private EventListener<Event> stateListener = e -> {
		onForecastEvent(e);
	};

	private AppContext.OrientationListener orientationListener = (expanded) -> {
		onOrientationChanged(expanded);
	};

	private EventListener<Event> weatherListener = (e) -> {
		onWeatherChanged(e);
	};

	private EventListener<Event> locationIdListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			LocationChangedEvent event = (LocationChangedEvent)e;
			// Changes for other locations are ignored; ids are compared case-insensitively.
			if (!event.locationId.equalsIgnoreCase(widgetState.getLocation().getId())) return;
			for(ForecastWidgetView w: widgets) {
				w.onLocationChanged(event);
			}
		}
	};


	private EventListener<Event> lightingListener = (e) -> {
		onLightingChanged(e);
	};

	/**
	 * The caller's requestCode is passed to createIntent as the day, so a broadcast intent from
	 * cell 2 carries extra_item_id 2; the location argument is not used.
	 */
	private DateIntentFactory dateIntentFactory = (requestCode, isActivity, location, millisDate) -> {
		return createDatePendingIntent(requestCode, isActivity, location, millisDate);
	};

	private TimeIntentFactory timeIntentFactory = (requestCode, isActivity, location, millisDate) -> {
			return createTimePendingIntent(requestCode, isActivity, location, millisDate);
	};

	private PendingIntent createDatePendingIntent(int requestCode, boolean isActivity, LocationInfo location, long millisDate) {
		Intent intent = createIntent(isActivity, requestCode);
		putDateExtras(intent, millisDate);
		// The PendingIntent's own request code comes from nextRequestCode. PendingIntent matching
		// ignores extras, so two intents that differ only in date would collide under a shared
		// code, and FLAG_UPDATE_CURRENT would overwrite the earlier extras.
		return createPendingIntent(intent, isActivity, nextRequestCode());
	}

	private PendingIntent createTimePendingIntent(int requestCode, boolean isActivity, LocationInfo location, long millisDate) {
		// Time intents always carry day -1 when built as broadcasts.
		Intent intent = createIntent(isActivity, -1);
		putTimeExtras(intent, location, millisDate);
		return createPendingIntent(intent, isActivity, nextRequestCode());
	}


	/**
	 * The orientation listener is registered here rather than in onStarted, so it is active from
	 * construction until onDispose.
	 */
	public ForecastWidgetController(Context context, WidgetInstance info) {
		super(context,  info, "ForecastWidgetController");
		widgets = new ArrayList<ForecastWidgetView>();
		AppContext.getInstance().addOrientationListener(orientationListener);
		forecastEnabled = true;
	}

	@Override
	protected void onDispose() {
		Location location = widgetState.getLocation();
		// Checked first because onDispose can run on a controller whose onStarted never attached
		// this listener.
		if (location.onChange.hasListener(stateListener)) {
			location.onChange.detach(stateListener);
		}
		widgetState.getMomentModel().deltaSignal.detach(weatherListener);
		AppContext.getInstance().getForecastSelection().changeEvent.removeListener(locationIdListener);
		AppContext.getInstance().removeOrientationListener(orientationListener);
		dispatcher.cancel();
		AppContext.getInstance().getPreferences().changes.removeListener(lightingListener);
		clearViews();
	}

	@Override
	protected void onStarted() {
		Location location = widgetState.getLocation();
		// The location id is used for analytics and in every intent's extras.
		if (location.getId() == null) {
			throw new IllegalStateException("location.getId() is null");
		}
		LocationSettings locationSettings = location.locationSettings;
		location.onChange.addListener(stateListener);
		Preferences preferences = AppContext.getInstance().getPreferences();
		// Outside debug logging, the screen is tracked when online, and the weather appearance is
		// switched to forecast mode and flagged changed. The preference's enabled flag is also
		// copied into the weather settings.
		if (!DebugLog.enabled) {
			if (NetworkUtils.connected) {
				AppContext.getInstance().getAnalytics().getTracker().trackScreen(location.getId(), "forecast");
			}
			WeatherSettings weatherSettings = locationSettings.weatherSettings;
			AppearanceSettings appearanceMedia = weatherSettings.getAppearance();
			appearanceMedia.changed = true;
			appearanceMedia.setMode(AppearanceSettings.MODE_FORECAST);
			weatherSettings.setEnabled(preferences.isEnabled());
		}
		preferences.changes.addListener(lightingListener);
		updateIfIdle();
		widgetState.getMomentModel().deltaSignal.addListener(weatherListener);
		AppContext.getInstance().getForecastSelection().changeEvent.addListener(locationIdListener);
	}

	public void onDetached() {
	}

	private void putDateExtras(Intent intent, long millisDate) {
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetState.getWidgetInstance().widgetId);
		intent.putExtra("locationId", widgetState.getLocation().getId());
		intent.putExtra("date", DateFormatter.formatDate(millisDate));
	}

	/**
	 * Without stored size info, the options are reloaded and corrected on every call; stored size
	 * info is returned unchanged.
	 */
	private WidgetSizeConfig getConfig() {
		WidgetSizeConfig result;
		if (getSizeInfo() == null) {
			Bundle widgetOptions = loadAppWidgetOptions();
			config = new WidgetSizeConfig(widgetOptions);
			result = adjustWidgetSize(config);
		}
		else {
			result = getSizeInfo();
		}

		return result;
	}

	/**
	 * A width is suspicious when its pixel size is 0 or below, or larger than the screen's short
	 * side. Example: a 1080 px wide screen at density 2.75 with a 165 px cell gives customMinWidth
	 * (1080-165)/2.75 = 332.7, truncated to 332 dp.
	 */
	private WidgetSizeConfig adjustWidgetSize(WidgetSizeConfig config) {
		DisplayMetrics display = this.context.getResources().getDisplayMetrics();
		int roundWidth = DpConverter.dpToPxInt(context, config.portraitWidth);
		int shortSide = Math.min(display.widthPixels, display.heightPixels);
		boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		boolean isSuspiciousDevice = roundWidth > shortSide || roundWidth <= 0;


		// The copy is edited so the original config stays intact; the portrait step below reads
		// config, not result.
		WidgetSizeConfig result = config.copy();
		if (isSuspiciousDevice && isPortrait) {
			logDebug("ForecastWidgetController", "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousDevice, isPortrait);
			logDebug("ForecastWidgetController", "checkProblemWidgetSize: %s", config);
			int cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
			int customMinWidth = (int)((display.widthPixels - cellWidth) / display.density);
			result.portraitWidth = customMinWidth;
			if (result.landscapeWidth == 0) result.landscapeWidth = customMinWidth;
			// Missing heights fall back to 124 for landscape, then portrait takes the landscape
			// value.
			if (result.landscapeHeight == 0) result.landscapeHeight = 124;
			if (result.portraitHeight == 0) result.portraitHeight = result.landscapeHeight;
			logDebug("ForecastWidgetController", "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d", display.widthPixels, display.heightPixels, display.density, customMinWidth);
		}
		// This runs after the block above, so in portrait it overwrites any landscapeHeight set
		// there with the original config's portraitHeight.
		if (isPortrait) {
			result.landscapeHeight = config.portraitHeight;
		}

		return result;
	}

	/**
	 * Returns null when the widget is visible but no ForecastSelection exists; callers then
	 * abandon the whole build. A hidden widget always shows day 0.
	 */
	private ForecastWidgetView createView(int widgeContentWidthPx, int widgeContentHeightPx, boolean isPortrait) {
		WidgetSettings settings = getSettings();
		MomentModel momentModel = widgetState.getMomentModel();
		ForecastWidgetView view = new ForecastWidgetView(momentModel);
		// Any view event rebuilds and pushes every view through updateViews.
		view.events.addListener((EventListener<Event>) e -> {
			onViewEvent(e);
		});
		WidgetInstance widgetInstance = widgetState.getWidgetInstance();
		view.bind(WidgetViewBinder.bind(settings, widgetInstance));
		view.setSize(widgeContentWidthPx, widgeContentHeightPx, isPortrait);
		view.setDateIntentFactory(dateIntentFactory);
		view.setTimeIntentFactory(timeIntentFactory);
		view.setViewUpdater(this);
		WidgetInstance stored = settings.findWidget(getWidgetId());
		if (stored != null) {
			view.setSettings(stored.getSettings());
		}
		int selectedDay = 0;
		if (visible) {
			ForecastSelection selection = AppContext.getInstance().getForecastSelection();
			if (selection == null) {
				return null;
			}
			selectedDay = selection.getDayFor(widgetInstance.widgetId);
		}
		logDebug("ForecastWidgetController", "createView: id=%d, selectedDay=%d", widgetInstance.widgetId, selectedDay);
		view.setSelectedDay(selectedDay);
		// Binding and the stored settings are applied again after the selected day is set, and
		// refreshing is set between them.
		view.bind(WidgetViewBinder.bind(settings, widgetInstance));
		view.setRefreshing(refreshing);
		if (stored != null) {
			view.setSettings(stored.getSettings());
		}

		return view;
	}

	private void clearViews() {
		for(ForecastWidgetView view: widgets) {
			view.dispose();
		}
		widgets.clear();
	}

	/**
	 * The activity path opens the main screen with action "open" and ignores day. The broadcast
	 * path targets ForecastWidgetProvider as an update carrying day as extra_item_id.
	 */
	private Intent createIntent(boolean isActivity, int day) {
		Intent intent;
		if (isActivity) {
			intent = LaunchIntents.newMainIntent(context);
			intent.setAction("open");

		} else {
			intent = new Intent(getContext(), ForecastWidgetProvider.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra("extra_item_id", day);
		}
		return intent;
	}

	private PendingIntent createPendingIntent(Intent intent, boolean isActivity, int requestCode) {
		PendingIntent result;
		if (isActivity) {
			result = PendingIntentCompat.getActivity(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else {
			result = PendingIntentCompat.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		return result;
	}

	private void onViewEvent(Event e) {
		updateViews();
	}

	private void onForecastEvent(Event e) {
		DataEvent event = (DataEvent) e;
		StateEvent stateEvent = (StateEvent) event.data;
		// Analytics are sent only once the state is ready, logging is off and the device is
		// online.
		if (!stateEvent.ready) return;
		if (DebugLog.enabled || !NetworkUtils.connected) return;
		Location location = widgetState.getLocation();
		AppContext.getInstance().getAnalytics().getTracker().trackScreen(location.getId(), "forecast");
	}

	private void onOrientationChanged(boolean orientationPortrait) {
		logDebug("ForecastWidgetController", "onOrientationChanged: isPortrait=%b", orientationPortrait);
		// Only on API levels above 15; on older ones an orientation change triggers no rebuild.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			updateWidget();
		}
	}

	private void onWeatherChanged(Event e) {
		// While refreshing, weather deltas are ignored. Otherwise an update happens only when the
		// delta marks all, weather or day, or carries a weather state.
		if (refreshing) return;
		DataEvent dataEvent = (DataEvent) e;
		MomentDelta delta = (MomentDelta) dataEvent.data;
		if (!(delta.all || delta.weather || delta.day || delta.weatherState != null)) return;
		updateIfIdle();
	}


	/**
	 * This only mirrors the preference into the weather settings; it does not rebuild the views.
	 */
	private void onLightingChanged(Event e) {
		Preferences preferences = AppContext.getInstance().getPreferences();
		boolean weatherEnabled = preferences.isEnabled();
		WeatherSettings weatherSettings = widgetState.getLocation().locationSettings.weatherSettings;
		weatherSettings.setEnabled(weatherEnabled);
	}

	public void updateWidget() {
		if (refreshing) return;
		updateIfIdle();
	}

	protected void putTimeExtras(Intent intent, LocationInfo location, long millisDate) {
		location.getId();
		intent.putExtra("locationId", widgetState.getLocation().getId());
		// A millisDate of 0 means no time, so the "time" extra is left out.
		if (millisDate != 0) {
			intent.putExtra("time", DateFormatter.formatTime(millisDate));
		}
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetState.getWidgetInstance().widgetId);
	}

	@Override
	public void onAppWidgetOptionsChanged(Bundle newOptions) {
		super.onAppWidgetOptionsChanged(newOptions);
		// The new config is stored before updateIfIdle so the rebuild it triggers can use the new
		// options.
		config = new WidgetSizeConfig(newOptions);
		updateIfIdle();
	}

	@Override
	public void onReceive(Intent intent) {
		// Without a widget state, or while hidden, intents are dropped; only the first view
		// handles them.
		if (widgetState == null) return;
		logDebug("ForecastWidgetController", "onReceive: widgetId=%d, intent=%s", widgetState.getWidgetInstance().widgetId, intent);
		if (!isVisible()) return;
		if (!widgets.isEmpty()) {
			widgets.get(0).handleIntent(intent);
		}
	}

	@Override
	public void setSizeInfo(WidgetSizeConfig sizeInfo) {
		super.setSizeInfo(sizeInfo);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Visibility is passed on so the existing views match the controller without a rebuild.
		for (ForecastWidgetView w: widgets) {
			w.setVisible(visible);
		}
	}

	@Override
	public void decorate(RemoteViews remoteViews) {
		// Status is updated even while hidden; the refresh and configuration click handlers are
		// attached only when visible.
		ViewUpdater.updateStatus(remoteViews, getSettings(), refreshing);

		if (!visible) return;

		bindRefreshButton(remoteViews);

		// The shared static counter gives the configuration intent its own request code so it does
		// not collide with other PendingIntents.
		int requestCode = ++WidgetController.requestCounter;

		Intent configIntent = createWidgetIntentFor(ForecastWidgetConfigurationActivity.class);
		remoteViews.setOnClickPendingIntent(R.id.btn_configuration, PendingIntentCompat.getActivity(context, requestCode, configIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	@Override
	public RemoteViews createRemoteViews() {
		// Returns null after dispose, or when createView gives no view, and updateViews then
		// skips the update.
		if (disposed) return null;
		long start = System.currentTimeMillis();
		clearViews();
		boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		WidgetSizeConfig config = getConfig();
		// On API 31 and later, the RemoteViews(Map) constructor lets the launcher choose a layout
		// by current size. Each size counts as portrait when its height exceeds its width, for
		// example 250x110 dp is landscape.
		if (Build.VERSION.SDK_INT >= 31 && config.getSizes() != null && !config.getSizes().isEmpty()) {
			RemoteViews remoteViews = null;
			Map<SizeF, RemoteViews> views = new HashMap<>();
			for (SizeF size : config.getSizes()) {
				int width = Math.round(DpConverter.dpToPx(context, size.getWidth()));
				int height = Math.round(DpConverter.dpToPx(context, size.getHeight()));

				ForecastWidgetView view = createView(width, height, size.getHeight() > size.getWidth());
				// One missing view aborts the whole set; views already added stay in widgets until
				// the next clearViews.
				if (view == null) return null;
				widgets.add(view);
				remoteViews = view.createRemoteViews();
				views.put(size, remoteViews);
			}
			remoteViews = new RemoteViews(views);
			DebugLog.log(getTag(), "createView: finished in %d ms", (System.currentTimeMillis() - start));

			return remoteViews;
		}
		else {
			// Older path: the current configuration's orientation selects which config width and
			// height to convert to pixels.
			ForecastWidgetView view = createView(
					DpConverter.dpToPxInt(context, isPortrait ? config.portraitWidth : config.landscapeWidth),
					DpConverter.dpToPxInt(context, isPortrait ? config.portraitHeight : config.landscapeHeight),
					isPortrait
			);
			if (view == null) return null;
			widgets.add(view);
			RemoteViews  result = view.createRemoteViews();
			DebugLog.log(getTag(), "createView: finished in %d ms", (System.currentTimeMillis() - start));
			return result;
		}
	}

	@Override
	protected void updateViews() {
		logDebug("ForecastWidgetController", "doUpdateRemoteViews");
		RemoteViews remoteViews = createRemoteViews();
		// A null result, after dispose or when no view could be built, leaves the widget's current
		// content unchanged.
		if (remoteViews == null) return;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(getWidgetId(), remoteViews);
	}

	@Override
	protected void onDelayedRefresh() {
		Preferences preferences = AppContext.getInstance().getPreferences();
		Location location = widgetState.getLocation();
		WeatherSettings weatherSettings = location.locationSettings.weatherSettings;
		// In a limited update mode, background weather loads are delayed by the configured
		// preference value.
		if (preferences.isLimited(weatherSettings.getUpdateMode())) {
			weatherSettings.setDelayMs(preferences.getLong("limit_background_weather_delay_ms"));
		}
	}

	@Override
	protected void onDataChanged() {
		Preferences preferences = AppContext.getInstance().getPreferences();
		Location location = widgetState.getLocation();
		WeatherSettings weatherSettings = location.locationSettings.weatherSettings;
		// The delay is cleared on new data; in a limited mode, further updates are then switched
		// off.
		weatherSettings.setDelayMs(0);
		if (preferences.isLimited(weatherSettings.getUpdateMode())) {
			weatherSettings.setAllowUpdates(false);
		}
	}

}
