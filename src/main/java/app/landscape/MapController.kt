/*
 * Owns an empty named view that the screen's layout positions with setPosition, with x in whole
 * pixels and y as given.
 */
package app.landscape

import rs.lib.mp.gl.display.GlSizedObject

/**
 * The slot of the weather map button in the HUD, placed by the screen's layout.
 */
class MapController(private val screen: LandscapeScreen) {
    private val view = GlSizedObject().also { it.name = "map" }

    fun getView(): GlSizedObject = view

    fun setPosition(x: Int, y: Float) {
        view.x = x.toFloat()
        view.y = y
    }
}
