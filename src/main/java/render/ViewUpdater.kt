/*
 * Writes colours, opacity and icons into a widget's RemoteViews. The public overloads take either
 * WidgetSettings or WidgetInfo, reduce it to a device-theme flag and a colour, and pass those to
 * one private method for the background and one for the buttons. No state is kept, and each call
 * only writes into the RemoteViews it is given.
 */
package render

import android.widget.RemoteViews
import app.moment.MomentModel
import app.widget.forecast.ForecastStyle
import be.IconBinder
import ce.RemoteViewUtils
import yo.app.R
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.widget.WidgetSettings
import yo.widget.WidgetInfo

/**
 * Draws the parts every widget has: its background, weather icon and buttons. In the device theme
 * the layout's own colours stay.
 */
object ViewUpdater {
    /**
     * The background takes the widget's colour, opaque, and its opacity in percent.
     */
    @JvmStatic
    fun updateBackground(views: RemoteViews, viewId: Int, settings: WidgetSettings, style: ForecastStyle) =
        updateBackground(views, viewId, settings.themeMode == WidgetSettings.ThemeMode.THEME_DEVICE, style)

    @JvmStatic
    fun updateBackground(views: RemoteViews, viewId: Int, info: WidgetInfo, style: ForecastStyle) =
        updateBackground(views, viewId, info.theme == WidgetInfo.Theme.THEME_DEVICE, style)

    private fun updateBackground(views: RemoteViews, viewId: Int, deviceTheme: Boolean, style: ForecastStyle) {
        if (deviceTheme) return
        // OR-ing with 0xff000000 forces the alpha byte to full, so a stored colour with zero or
        // partial alpha still tints fully; opacity is applied separately on the next line.
        RemoteViewUtils.setColorFilter(views, viewId, 0xff000000.toInt() or style.baseColor)
        // Percent is mapped to 0..255 with integer division: opacity 40 gives 40 * 255 / 100 =
        // 102. The transparent flag overrides opacity and gives 0.
        RemoteViewUtils.setImageAlpha(views, viewId, if (style.transparent) 0 else style.opacity * 255 / 100)
    }

    /**
     * The icon of the moment's weather, its night form while the sun is down.
     */
    @JvmStatic
    fun updateWeatherIcon(views: RemoteViews, viewId: Int, iconSet: String, model: MomentModel) {
        val weather = model.weather
        // The picker receives the day flag as the negation of isNight, and IconBinder's current
        // style is prefixed to the picked icon name before binding.
        val icon = IconBinder.instance.currentStyle() + WeatherIconPicker().pickForDayTime(weather, !weather.isNight())
        IconBinder.instance.bindIcon(views, viewId, iconSet, icon)
    }

    /**
     * For WidgetSettings, textColor serves as the button colour.
     */
    @JvmStatic
    fun updateControls(views: RemoteViews, settings: WidgetSettings, refreshing: Boolean) =
        updateButtons(views, settings.themeMode == WidgetSettings.ThemeMode.THEME_DEVICE, settings.textColor, refreshing)

    /**
     * This does exactly what updateControls does.
     */
    @JvmStatic
    fun updateStatus(views: RemoteViews, settings: WidgetSettings, refreshing: Boolean) = updateControls(views, settings, refreshing)

    @JvmStatic
    fun updateButtons(views: RemoteViews, info: WidgetInfo, refreshing: Boolean) =
        updateButtons(views, info.theme == WidgetInfo.Theme.THEME_DEVICE, info.color, refreshing)

    /**
     * The buttons take the text colour; the refresh button is dimmed while the weather loads.
     */
    private fun updateButtons(views: RemoteViews, deviceTheme: Boolean, color: Int, refreshing: Boolean) {
        // In device theme the tints are left untouched, but the refresh alpha below is still set,
        // so a later call with refreshing false is what brings the button back to 255.
        if (!deviceTheme) {
            RemoteViewUtils.setTint(views, R.id.btn_refresh, 0xff000000.toInt() or color)
            RemoteViewUtils.setTint(views, R.id.btn_configuration, 0xff000000.toInt() or color)
        }
        RemoteViewUtils.setImageAlpha(views, R.id.btn_refresh, if (refreshing) 128 else 255)
    }
}
