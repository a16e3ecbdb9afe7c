/*
 * Holds a view that onHudLevelChange shows at hud level 0 and hides at any other level.
 */
package app.landscape

import rs.lib.mp.gl.display.GlSizedObject

/**
 * The chance of precipitation beside the temperature, shown only with the full HUD.
 */
class PrecipitationChanceController(private val screen: LandscapeScreen) {
    val view = GlSizedObject()

    fun onHudLevelChange() {
        view.isVisible = screen.hudLevel == 0
    }
}
