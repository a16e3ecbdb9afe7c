/*
 * Owns a bare button that other code may read; dispose releases it.
 */
package app.landscape

import rs.lib.gl.ui.Button

/**
 * The switch that asks for a weather refresh.
 */
class RefreshSwitchController(private val screen: LandscapeScreen) {
    val button = Button()

    fun dispose() {
        button.dispose()
    }
}
