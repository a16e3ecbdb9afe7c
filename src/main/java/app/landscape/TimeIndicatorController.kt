/*
 * Creates the indicator for the moment model on the first request and reuses it until dispose;
 * before that, onHudLevelChange does nothing.
 */
package app.landscape

import yo.lib.gl.ui.TimeIndicator

/**
 * Makes the HUD's time indicator, hidden while the HUD is folded away (hud level above 0).
 */
class TimeIndicatorController(private val screen: LandscapeScreen) {
    private var view: TimeIndicator? = null

    fun requestView(): TimeIndicator = view ?: TimeIndicator(screen.app.model.momentModel).also { view = it }

    fun onHudLevelChange() {
        view?.isVisible = screen.hudLevel == 0
    }

    fun dispose() {
        view?.dispose()
        view = null
    }
}
