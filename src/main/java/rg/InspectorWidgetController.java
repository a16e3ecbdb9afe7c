/*
 * Renders a weather widget into RemoteViews and pushes them through AppWidgetManager: location
 * name, temperature, icon, wind, pressure, humidity, dew point, feels-like, update time, sunrise
 * and sunset. The app-state listener is registered in the constructor, onStarted adds the
 * moment-delta and forecast-selection listeners, and onDispose removes all three, so each of these
 * events ends in updateIfIdle. createRemoteViews turns the launcher's size options into pixels and
 * calls buildViews once, or once per reported size on API 31 and later. A null result from
 * buildViews means the location could not be looked up, and the update is then dropped.
 */
package rg;

import a6.DpConverter;
import a6.PendingIntentCompat;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import ce.RemoteViewUtils;

import java.util.HashMap;
import java.util.Map;

import k9.AppContext;
import k9.LocationChangedEvent;

import kg.ControllerViewHelper;
import kg.WidgetInstance;

import mg.TextFitter;
import mg.TextPlacement;

import n5.DebugLog;

import location.LocationInfo;
import location.LocationLookup;

import app.moment.DayText;
import app.moment.MomentModel;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import util.ObjectUtils;

import weather.MomentWeather;
import td.WeatherFormatter;

import render.ViewUpdater;

import widgetmodel.WidgetSizeConfig;

import yo.app.R;
import yo.widget.WidgetController;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;

public class InspectorWidgetController extends WidgetController {
	/**
	 * Listeners are held in fields so that onDispose can remove the same instances that were
	 * registered.
	 */
	private final AppContext.StateListener stateListener = changed -> onSettingsChanged(changed);
	private EventListener<Event> momentListener = e -> onUpdateEvent(e);
	private EventListener<Event> locationListener = e -> onLocationEvent(e);
	/**
	 * Attached to the views in addControls, resumed in onStarted, and disposed and set to null in
	 * onDispose.
	 */
	private ControllerViewHelper lifecycleHelper = new ControllerViewHelper(this);

	public InspectorWidgetController(Context context, WidgetInstance settings) {
		super(context, settings, "InspectorWidgetController");
		// This is paired with removeStateListener in onDispose.
		AppContext.getInstance().addStateListener(stateListener);
	}


	/**
	 * Sets up taps on the views: the root fires the provider intent, the configuration button
	 * opens the configuration activity, and the base class binds the refresh button. It returns
	 * the same views it was given.
	 */
	private RemoteViews addControls(RemoteViews views) {
		views.setOnClickPendingIntent(R.id.root, createProviderIntent());

		lifecycleHelper.attachViews(views);
		// Each PendingIntent gets a new request code from the shared counter. This keeps it from
		// being matched to an earlier PendingIntent, whose extras FLAG_UPDATE_CURRENT would
		// otherwise overwrite.
		int requestCode = ++WidgetController.requestCounter;
		Intent intent = createWidgetIntentFor(InspectorWidgetConfigurationActivity.class);
		views.setOnClickPendingIntent(R.id.btn_configuration, PendingIntentCompat.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		bindRefreshButton(views);
		return views;
	}

	/**
	 * Builds one layout for a single pixel size. A height of 0 or less gives the plain default
	 * layout, with no bold or tall variant, no fourth-line toggle and no text fitting.
	 */
	private RemoteViews buildViews(int widthPx, int heightPx) {
		// The system corner radius is subtracted from the width that is later used to fit the
		// temperature. If this brings the width to 0 or below, the corner styling further down is
		// skipped.
		if (Build.VERSION.SDK_INT >= 31 && widthPx > 0) widthPx -= context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
		int layoutResId = R.layout.inspector_widget_layout;
		int heightDp = DpConverter.pxToDp(context, heightPx);
		// At 145dp and above, the taller layouts are used. For example, 150dp is tall and 140dp is
		// not.
		boolean isTall = heightDp >= 145;
		RemoteViews views;
		if (heightPx > 0) {
			boolean isBold = getSettings().boldFont;
			// Bold picks the bold layout. Tall then overrides it, and tall with bold together
			// gives the bold 145 layout.
			if (isBold) layoutResId = R.layout.inspector_widget_layout_bold;
			if (isTall) {
				layoutResId = R.layout.inspector_widget_layout_145;
				if (isBold) layoutResId = R.layout.inspector_widget_layout_145_bold;
			}
			views = new RemoteViews(context.getPackageName(), layoutResId);
			if (Build.VERSION.SDK_INT >= 31 && widthPx > 0) {
				int nativeCornerRadiusPx = context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
				// The inner containers get half the system radius and the buttons get a quarter of
				// it as top margin. For example, a 28px radius gives a 14px corner and a 7px
				// margin.
				float cornerRadiusPx = nativeCornerRadiusPx / 2f;
				RemoteViewUtils.setCornerRadius(views, R.id.container, cornerRadiusPx);
				RemoteViewUtils.setCornerRadius(views, R.id.buttons_container, cornerRadiusPx);
				views.setViewLayoutMargin(R.id.buttons_container, RemoteViews.MARGIN_TOP, nativeCornerRadiusPx / 4f, TypedValue.COMPLEX_UNIT_PX);
			}
			// The fourth line needs spare height: above 160dp in a tall layout, above 125dp
			// otherwise. For example, 130dp shows it, 150dp (tall) hides it and 165dp shows it.
			views.setViewVisibility(R.id.line4, ((isTall) ? (heightDp > 160) : (heightDp > 125)) ? View.VISIBLE : View.GONE);
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.inspector_widget_layout);
		}
		ViewUpdater.updateBackground(views, R.id.widget_background, getSettings(), widgetState.getBackgroundMode());

		String locationId = widgetState.getLocation().getResolvedId();
		LocationInfo info = LocationLookup.get(locationId);
		// Without location info nothing is rendered. The caller receives null, and updateViews
		// then skips the update.
		if (info == null) {
			DebugLog.warn("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
			return null;
		}
		MomentModel momentModel = widgetState.getMomentModel();
		MomentWeather weather = momentModel.weather;
		setTextView(views, R.id.location_name, info.getName());
		String temperatureText = WeatherFormatter.formatTemperature(weather, false, false);
		setTextView(views, R.id.temperature, temperatureText);
		// Shrinks the temperature text, starting from 56dp, until it fits a fixed share of the
		// width.
		if (heightPx > 0) {
			TextFitter fitter = new TextFitter(context);
			int textSizePx = DpConverter.dpToPx(context, 56);
			int lineSpacingPx = Math.round(DpConverter.dpToPxFloat(context, 7.5f));
			int cellPaddingPx = DpConverter.dpToPx(context, 2);
			// The temperature gets a third of the width in the short layouts and 40% in the tall
			// ones.
			float maxWidthFraction = 0.33333333333333333f;
			if (isTall) {
				lineSpacingPx = DpConverter.dpToPx(context, 3);
				cellPaddingPx = DpConverter.dpToPx(context, 4);
				maxWidthFraction = 0.4f;
			}
			// For example, at density 2 a 300px width gives 100px, minus 2dp padding on each side
			// (4px each), which leaves 92px. Widths that are too narrow are clamped to 0.
			int maxTextAreaWidthPx = Math.round(widthPx * maxWidthFraction);
			int maxUnpaddedWidthPx = maxTextAreaWidthPx - cellPaddingPx * 2;
			if (maxUnpaddedWidthPx < 0) maxUnpaddedWidthPx = 0;
			// The fitter returns a text size and top and bottom padding. These are applied to the
			// temperature view.
			TextPlacement placement = fitter.fit(maxUnpaddedWidthPx, textSizePx, temperatureText, lineSpacingPx);
			RemoteViewUtils.setTextSize(views, R.id.temperature, placement.textSize);
			views.setViewPadding(R.id.temperature, 0, placement.topPadding, 0, placement.bottomPadding);
		}
		ViewUpdater.updateWeatherIcon(views, R.id.weather_icon, getSettings().getIconSet(), widgetState.getMomentModel());
		String windSpeedText = WeatherFormatter.formatWindSpeed(weather);
		setTextView(views, R.id.wind_speed, windSpeedText);
		String windDirectionText = WeatherFormatter.formatWindDirection(weather);
		setTextView(views, R.id.wind_direction, windDirectionText);
		String descriptionText = WeatherFormatter.formatDescription(weather);
		setTextView(views, R.id.description, descriptionText);
		setPressureText(views, R.id.pressure);
		String feelsLikeText = WeatherFormatter.formatFeelsLike(weather);
		setTextView(views, R.id.feels_like, feelsLikeText);
		String humidityText = WeatherFormatter.formatHumidity(weather);
		setTextView(views, R.id.humidity, humidityText);
		String decoratedUpdateTimeText = WeatherFormatter.formatUpdateTime(weather, momentModel.moment.isLive());
		setTextView(views, R.id.update_time, decoratedUpdateTimeText);
		String dewPointText = WeatherFormatter.formatDewPoint(weather);
		setTextView(views, R.id.dew_point, dewPointText);
		String sunrisePointText = DayText.sunriseText(momentModel);
		setTextView(views, R.id.sunrise, sunrisePointText);
		String sunsetPointText = DayText.sunsetText(momentModel);
		setTextView(views, R.id.sunset, sunsetPointText);
		WidgetInstance widgetInstance = this.getSettings().findWidget(getWidgetId());
		// Button visibility is set only when the settings contain this widget id. Otherwise the
		// layout's default is kept.
		if (widgetInstance != null) views.setViewVisibility(R.id.buttons_container, (widgetInstance.isControlsVisible()) ? View.VISIBLE : View.GONE);
		ViewUpdater.updateControls(views, this.getSettings(), this.refreshing);
		return addControls(views);
	}

	private void onSettingsChanged(boolean changed) {
		this.updateIfIdle();
	}

	private void onUpdateEvent(Event e) {
		this.updateIfIdle();
	}
	/**
	 * Matches the event against both the stored location id and its resolved id. updateIfIdle runs
	 * whether or not they match.
	 */
	private void onLocationEvent(Event e) {
		LocationChangedEvent event = (LocationChangedEvent) e;
		if (ObjectUtils.equal(widgetState.getLocation().getId(), event.locationId) || ObjectUtils.equal(widgetState.getLocation().getResolvedId(), event.locationId)) {
			MomentModel momentModel = widgetState.getMomentModel();
			// The new moment is copied in before invalidate and start, so the restarted model
			// works from the moment carried by the event.
			momentModel.moment.assign(event.moment);
			momentModel.invalidate();
			momentModel.start();
		}
		this.updateIfIdle();
	}

	@Override
	public void onAppWidgetOptionsChanged(Bundle newOptions) {
		super.onAppWidgetOptionsChanged(newOptions);
		this.updateIfIdle();
	}

	@Override
	public void handleIntent(Intent intent) {
		super.handleIntent(intent);
		// Does nothing when the widget has no state or is not visible. It opens the location
		// activity only when the intent carries a locationId extra.
		if (widgetState == null) return;
		if (!this.isVisible()) return;
		Bundle extras = intent.getExtras();
		String locationId = extras.getString("locationId");
		if (locationId == null) return;
		this.openLocationActivity();
	}


	@Override
	public RemoteViews createRemoteViews() {
		Bundle options = this.loadAppWidgetOptions();
		WidgetSizeConfig sizeConfig = new WidgetSizeConfig(options);
		// Portrait uses the tall, narrow bounds (maxHeight, minWidth), and landscape uses the
		// short, wide ones (minHeight, maxWidth).
		boolean isPortrait = this.context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
		int heightDp = isPortrait ? sizeConfig.maxHeight : sizeConfig.minHeight;
		int widthDp = isPortrait ? sizeConfig.minWidth : sizeConfig.maxWidth;
		int heightPx = DpConverter.dpToPx(this.context, heightDp);
		int widthPx = DpConverter.dpToPx(this.context, widthDp);
		// Below API 31, or when the launcher reports no sizes, one layout is built for the current
		// orientation. Otherwise one layout is built per reported size and the system picks among them.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || sizeConfig.getSizes() == null) return buildViews(widthPx, heightPx);
		else {
			Map<SizeF, RemoteViews> map = new HashMap<>();
			for (SizeF sizeF : sizeConfig.getSizes()) {
				RemoteViews views = buildViews(Math.round(DpConverter.dpToPxFloat(this.context, sizeF.getWidth())), Math.round(DpConverter.dpToPxFloat(this.context, sizeF.getHeight())));
				// If any size cannot be built, the whole multi-size result is dropped, so no
				// partial map is pushed.
				if (views == null) return null;
				map.put(sizeF, views);
			}
			return new RemoteViews(map);
		}
	}

	@Override
	protected void onDispose() {
		lifecycleHelper.dispose();
		// After this, lifecycleHelper is null, so addControls and onStarted must not run on a
		// disposed controller.
		lifecycleHelper = null;
		widgetState.getMomentModel().deltaSignal.remove(momentListener);
		AppContext.getInstance().getForecastSelection().onChange.removeListener(locationListener);
		AppContext.getInstance().removeStateListener(stateListener);
	}

	@Override
	protected void onStarted() {
		// Refreshes once before subscribing. Later moment and selection changes then trigger their
		// own refreshes.
		this.updateIfIdle();
		widgetState.getMomentModel().deltaSignal.add(momentListener);
		AppContext.getInstance().getForecastSelection().onChange.add(locationListener);
		lifecycleHelper.resume();
	}

	@Override
	@SuppressLint({"NewApi", "InlinedApi"})
	protected void updateViews() {
		RemoteViews views = createRemoteViews();
		// A null from createRemoteViews leaves the widget's current views in place.
		if (views == null) return;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(getWidgetId(), views);
	}

}
