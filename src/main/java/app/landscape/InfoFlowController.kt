/*
 * Places the optional bottom banner and shows it only at hud level 0; with no banner set, every
 * call does nothing.
 */
package app.landscape

import rs.lib.mp.gl.display.GlSizedObject

/**
 * The flow of notes under the HUD; bottomBanner is its banner below the HUD when one is shown.
 */
class InfoFlowController(private val screen: LandscapeScreen) {
    var bottomBanner: GlSizedObject? = null
        private set

    fun layoutBanner(y: Float) {
        val banner = bottomBanner ?: return
        // The banner spans the screen's width and keeps its own height.
        banner.setSize(screen.getWidth(), banner.getHeight())
        banner.y = y
    }

    fun onHudLevelChange() {
        bottomBanner?.isVisible = screen.hudLevel == 0
    }

    fun dispose() {
        bottomBanner?.dispose()
        bottomBanner = null
    }
}
