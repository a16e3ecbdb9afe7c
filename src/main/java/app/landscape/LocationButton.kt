package app.landscape

import app.core.AppController
import app.text.TextField
import rs.lib.gl.ui.Button

/**
 * The HUD button with the shown location's name; a tap leads to the location search.
 */
class LocationButton(private val app: AppController) : Button() {
    var top = 0f
        private set

    init {
        name = "locationButton"
    }

    fun getTxt(): TextField = requireTextField()

    fun updateTop(y: Float) {
        top = y
    }

    override fun doLayout() {
        requireTextField().setText(app.model.location.info?.name ?: "")
        super.doLayout()
    }
}
