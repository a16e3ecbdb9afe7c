/*
 * Labels itself with the translated word on init, after the base setup, and reads the hud level
 * from the app's current screen.
 */
package app.landscape

import app.core.AppController
import locale.Localizer
import rs.lib.gl.ui.Button

/**
 * The HUD button that leads to the weather report; its default skin is the one a guide highlights.
 * It shows only with the full HUD (hud level 0).
 */
open class WeatherButton(private val app: AppController) : Button() {
    override fun doInit() {
        super.doInit()
        setText(Localizer.translate("Weather"))
    }

    fun onHudLevelChange() {
        isVisible = app.view.screen.hudLevel == 0
    }
}
