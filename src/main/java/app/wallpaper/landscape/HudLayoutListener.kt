/*
 * Passes a HUD relayout on to the screen by invalidating it.
 */
package app.wallpaper.landscape

import rs.lib.mp.gl.display.GlSizedObject

/**
 * Nested in the screen's HUD: when the HUD is laid out again, so is the screen.
 */
class HudLayoutListener(private val screen: BaseLandscapeScreen) : GlSizedObject() {
    override fun doLayout() {
        screen.invalidate()
    }
}
