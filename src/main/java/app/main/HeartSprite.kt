/*
 * Holds only the settings of a heart burst, defaulting to scale 1, full opacity, zero lifetime and
 * no hearts; nothing here draws them.
 */
package app.main

import rs.lib.mp.gl.display.GlSizedObject
import store.LandscapeStore

/**
 * A burst of hearts over an area of the landscape: count hearts of the symbol's sprite, between
 * the minimum and maximum scale, at the given opacity, for lifetime milliseconds.
 */
class HeartSprite(val context: LandscapeStore) : GlSizedObject() {
    var symbol = ""
    var minScale = 1f
    var maxScale = 1f
    var opacity = 1f
    var lifetime = 0L
    var count = 0
}
