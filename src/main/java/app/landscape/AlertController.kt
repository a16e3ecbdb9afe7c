package app.landscape

import rs.lib.mp.gl.display.GlSizedObject

/**
 * The status line under the HUD buttons; it has a view only while an alert is shown.
 */
class AlertController {
    private var view: GlSizedObject? = null

    fun getView(): GlSizedObject? = view
}
