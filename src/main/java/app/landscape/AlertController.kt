/*
 * getView makes the panel on its first call and reuses it afterwards, so the panel and its
 * listener are added only once.
 */
package app.landscape

import rs.lib.mp.gl.display.GlSizedObject
import yo.lib.gl.ui.weather.WeatherStatePanel

/**
 * The status line under the HUD buttons: the weather state panel of the screen's moment, put in the
 * HUD when first asked for. The screen is laid out again as it shows or hides.
 */
class AlertController(private val screen: LandscapeScreen) {
    private var view: WeatherStatePanel? = null

    fun getView(): GlSizedObject? = view ?: WeatherStatePanel(screen.app.model.momentModel).also {
        view = it
        it.onVisibleChange.add { screen.invalidate() }
        screen.hud.addChild(it)
    }
}
