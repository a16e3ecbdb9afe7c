/*
 * Holds one empty sized object, made with the controller.
 */
package app.landscape

import rs.lib.mp.gl.display.GlSizedObject

/**
 * The bar at the bottom of the screen.
 */
class BottomBarController(private val screen: LandscapeScreen) {
    val view = GlSizedObject()
}
