/*
 * Builds a SmallInspectorWidget from a moment model, a location and style fields set by the
 * caller. Before createWidgetModel is called, widgetStyle, textColor and backgroundAlpha must be
 * set. It picks the system theme flag, copies the style, and then fills in the weather text, icon
 * and click intent. onLocationIntent switches the app's forecast selection to the location in the
 * intent. When the app is not ready or that location and moment are already selected, it opens the
 * location activity instead.
 */
package rg;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import locale.Localizer;

import be.IconBinder;

import k7.UnitFormatter;
import k7.UnitNames;

import k9.AppContext;

import core.ThreadManager;

import location.AppSettings;
import nd.Location;

import app.location.ForecastSelection;

import pg.ThemeProvider;
import pg.WidgetModel;
import pg.WidgetStyle;

import app.moment.MomentModel;

import rs.lib.mp.time.Moment;

import util.ObjectUtils;

import weather.MomentWeather;
import td.WeatherFormatter;

import vd.WindDirection;
import vd.WindInfo;

import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.widget.ThemeSettings;
import yo.widget.WidgetController;

public class WidgetModelBuilder {
	public WidgetStyle widgetStyle;
	public ThemeProvider themeProvider;
	public int textColor;
	public float backgroundAlpha;
	private boolean forceRefresh;
	/**
	 * The context is captured once, at construction.
	 */
	private Context context = ThreadManager.instance.getContext();
	private final Location location;
	private final MomentModel momentModel;

	public WidgetModelBuilder(MomentModel momentModel, Location location) {
		this.location = location;
		this.momentModel = momentModel;
	}

	private int pickIcon(MomentWeather weather, boolean isMomentReady) {
		WeatherIconPicker picker = new WeatherIconPicker();
		return picker.pickForDayTime(weather, isMomentReady);
	}

	private void fillWeatherData(SmallInspectorWidget model) {
		MomentWeather weather = momentModel.weather;
		// Weather counts as shown only when it exists and has not expired. The same test gates the
		// top and bottom text, so with stale weather both stay null and the layout's text is kept.
		boolean isWeatherVisible = (weather.haveWeather && !weather.isExpired());
		model.iconVisible = isWeatherVisible;
		model.iconPackage = this.widgetStyle.iconSet;
		boolean isMomentReady = this.momentModel.isAstroReady();
		// The icon code is the binder's offset plus the picked index. It is computed even when the
		// icon is hidden.
		model.iconCode = IconBinder.instance.getIconOffset() + pickIcon(weather, isMomentReady);

		if (weather.haveWeather && !weather.isExpired()) {
			String wind = formatWind(weather);
			if (wind != null) model.topText = Localizer.translate("Wind") + " " + wind;
		}
		if (weather.haveWeather && !weather.isExpired()) {
			String bottomText = WeatherFormatter.formatFeelsLike(weather);
			if (bottomText != null) {
				model.bottomText = bottomText;
			}
		}
		// The temperature is always set, even when the weather is stale.
		model.temperatureText = WeatherFormatter.formatTemperature(weather, false, true);
		PendingIntent clickIntent = WidgetController.createUpdatePendingIntent(context, this.widgetStyle.widgetId, location.getId(), 7);
		// The click intent is attached only in force-refresh mode. Otherwise clickIntent stays
		// null.
		if (this.isForceRefresh()) model.clickIntent = clickIntent;
	}
	private void fillStyle(SmallInspectorWidget model) {
		// The background color comes from this builder's textColor field, while the text color
		// comes from widgetStyle.
		model.backgroundColor = this.textColor;
		model.backgroundAlpha = this.backgroundAlpha;
		boolean roundedTop = this.widgetStyle.roundedTop;
		model.backgroundResId = (roundedTop) ? R.drawable.small_widget_top_rounded_background : R.drawable.small_widget_square_background;
		model.textColor = this.widgetStyle.textColor;
	}

	/**
	 * Returns null when the speed is NaN. Gusts are appended only when present and more than 0.01
	 * away from the speed, using absolute values. For example, speed 5 and gusts 8 give "5-8
	 * <unit> (<direction>)". A variable direction appends the translated "Variable", and a NaN
	 * direction appends nothing.
	 */
	protected String formatWind(MomentWeather weather) {
		WindInfo wind = weather.wind;
		float windSpeed = wind.speed.getValue();
		if (Float.isNaN(windSpeed)) return null;
		String windText = UnitFormatter.formatValue("wind_speed", Math.abs(windSpeed), false);
		float gustSpeed = wind.gusts.getValue();
		if (!Float.isNaN(gustSpeed) && Math.abs(Math.abs(windSpeed) - Math.abs(gustSpeed)) > 0.01) windText += "-" + UnitFormatter.formatValue("wind_speed", Math.abs(gustSpeed), false);
		windText += " " + UnitNames.getName(UnitFormatter.getUnitSystem().getUnit("wind_speed"));
		WindDirection windDirection = wind.direction;
		if (windDirection.variable) windText += " " + Localizer.translate("Variable");
		else {
			float direction = windDirection.getValue();
			if (!Float.isNaN(direction)) windText += " (" + WeatherFormatter.formatDirection(direction, true, false) + ")";
		}
		return windText;
	}

	public WidgetModel createWidgetModel() {
		SmallInspectorWidget model = new SmallInspectorWidget();
		model.useSystemTheme = this.widgetStyle.theme == ThemeSettings.Theme.THEME_DEVICE;
		this.fillStyle(model);
		this.fillWeatherData(model);
		return model;
	}

	public void onLocationIntent(Intent intent) {
		// Without a moment model there is no moment to select, so the intent is ignored.
		if (this.momentModel == null) return;
		Bundle extras = intent.getExtras();
		String locationId = extras.getString("locationId");
		if (locationId == null) return;
		boolean ensured = this.ensureLocationSelected(locationId);
		// If the selection was switched, the location activity is not opened.
		if (ensured) return;
		WidgetController.startLocationActivity(context, location.getId(), null, null);
	}

	public boolean isForceRefresh() {
		return this.forceRefresh;
	}

	public void setForceRefresh(boolean refresh) {
		this.forceRefresh = refresh;
	}

	/**
	 * Returns false when the app is not ready, or when the current selection already has this
	 * moment and the location, either by raw id or by resolved id. Otherwise it selects the
	 * location with this model's moment and returns true.
	 */
	protected boolean ensureLocationSelected(String locationId) {
		if (!AppContext.getInstance().isReady()) return false;
		ForecastSelection selection = AppContext.getInstance().getForecastSelection();
		Moment selectedMoment = this.momentModel.moment;
		AppSettings settings = AppContext.getInstance().getLocationManager();
		String prev = selection.getLocationId();
		String current = settings.resolveLocationId(prev);
		if (selection.getMoment().equals(selectedMoment) && (ObjectUtils.equal(prev, locationId) || ObjectUtils.equal(current, locationId))) return false;
		selection.select(locationId, selectedMoment);
		return true;
	}

	/**
	 * Size changes are ignored by this builder.
	 */
	public void onSizeChanged(int minWidthDp, int minHeightDp, boolean requestUpdate) {}
}
