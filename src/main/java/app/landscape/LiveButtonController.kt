/*
 * A press sets the moment live and then applies it. getControl and getButton hand out the same
 * button, whose visibility onHudLevelChange ties to hud level 0.
 */
package app.landscape

import rs.lib.gl.ui.Button

/**
 * The button that brings the landscape back to the live time, shown only with the full HUD.
 */
class LiveButtonController(private val screen: LandscapeScreen) {
    private val button = Button()

    init {
        button.onAction.add {
            val moment = screen.app.model.momentModel.moment
            moment.setLive()
            moment.apply()
        }
    }

    fun getControl(): Button = button

    fun getButton(): Button = button

    fun onHudLevelChange() {
        button.isVisible = screen.hudLevel == 0
    }
}
