/*
 * Owns an empty view that starts hidden; the screen places it through getView, and dispose
 * releases it.
 */
package app.landscape

import rs.lib.mp.gl.display.GlSizedObject

/**
 * The time in the landscape when it is not the live time; hidden while the moment is live.
 */
class LandscapeTimeController(private val screen: LandscapeScreen) {
    private val view = GlSizedObject().also { it.isVisible = false }

    fun getView(): GlSizedObject = view

    fun dispose() {
        view.dispose()
    }
}
