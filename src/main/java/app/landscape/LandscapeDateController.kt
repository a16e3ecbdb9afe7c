/*
 * Keeps a text field with the moment's local date inside a view sized to that text. The screen
 * first sets the shown and hidden x positions. update() then rewrites the text, resizes the view,
 * and puts it at shownX at hud level 0 or at hiddenX at any other level.
 */
package app.landscape

import app.text.TextField
import app.time.DateFormatter
import rs.lib.mp.gl.display.GlSizedObject

/**
 * The date of the shown moment at the HUD's left edge; update() moves it to its shown place.
 */
class LandscapeDateController(private val screen: LandscapeScreen) {
    private val view = GlSizedObject().also { it.name = "landscapeDate" }
    /**
     * Throws at construction if the stage has no theme yet.
     */
    private val text = TextField(checkNotNull(screen.app.view.stage.uiManager.getTheme()).smallFontStyle)
    private var shownX = 0
    private var hiddenX = 0

    init {
        view.addChild(text)
    }

    fun getView(): GlSizedObject = view

    fun getTextView(): TextField = text

    fun setShownX(value: Int) {
        shownX = value
    }

    fun setHiddenX(value: Int) {
        hiddenX = value
    }

    fun update() {
        text.setText(DateFormatter.formatDate(screen.app.model.momentModel.moment.getLocalTime()))
        view.setSize(text.getWidth(), text.getHeight())
        view.x = (if (screen.hudLevel == 0) shownX else hiddenX).toFloat()
    }

    fun dispose() {
        view.dispose()
    }
}
