/*
 * Names itself and joins the view's overlay when constructed. dispose detaches it from whatever
 * parent holds it before the base dispose runs.
 */
package app.hint

import app.core.AppController
import rs.lib.mp.gl.display.GlSizedObject

/**
 * The layer for hints over the landscape screen, kept on the view's overlay until disposed.
 */
class EventBox(private val app: AppController) : GlSizedObject() {
    init {
        name = "eventBox"
        app.view.overlayContainer.addChild(this)
    }

    override fun dispose() {
        parent?.removeChild(this)
        super.dispose()
    }
}
