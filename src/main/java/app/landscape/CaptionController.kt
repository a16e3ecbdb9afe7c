/*
 * getCaption returns the caption view, or null when none is shown.
 */
package app.landscape

import rs.lib.mp.gl.display.GlSizedObject

/**
 * The caption under the HUD; it has a view only while a caption is shown.
 */
class CaptionController {
    private var caption: GlSizedObject? = null

    fun getCaption(): GlSizedObject? = caption
}
