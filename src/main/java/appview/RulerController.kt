/*
 * Owns one hidden sized object named ruler and hands it out through getRuler.
 */
package appview

import rs.lib.mp.gl.display.GlSizedObject

/**
 * The time ruler of the app view, hidden until a time drag shows it; guides hide their hints while
 * it shows.
 */
class RulerController {
    private val ruler = GlSizedObject().apply {
        name = "ruler"
        isVisible = false
    }

    fun getRuler(): GlSizedObject = ruler
}
