/*
 * Builds the portrait HUD's header once, on first request, and keeps it until dispose, after which
 * a new one is built. While the header is on stage it listens to location changes, and each
 * relevant change lays it out again. doLayout then stretches the dark background over the whole
 * size and centres the name in it.
 */
package app.landscape

import app.core.AppController
import app.text.TextField
import rs.lib.mp.gl.display.GlSizedObject
import rs.lib.mp.pixi.QuadSprite

/**
 * The header on top of the portrait HUD: a dark strip with the name of the shown location, renamed
 * when the location changes.
 */
class HeaderController(private val app: AppController) {
    private var view: Header? = null

    fun requestView(): GlSizedObject = view ?: Header().also { view = it }

    fun dispose() {
        view?.dispose()
        view = null
    }

    private inner class Header : GlSizedObject() {
        private val background = QuadSprite()
        /**
         * Throws at construction if the stage has no theme yet.
         */
        private val title = TextField(checkNotNull(app.view.stage.uiManager.getTheme()).mediumFontStyle)

        init {
            name = "header"
            background.setColor(0x000000)
            background.alpha = 0.3f
            addChild(background)
            addChild(title)
        }

        private val locationListener = relayoutOnLocationChange(this)

        override fun doStageAdded() {
            super.doStageAdded()
            app.model.location.onChange.add(locationListener)
        }

        override fun doStageRemoved() {
            app.model.location.onChange.remove(locationListener)
            super.doStageRemoved()
        }

        override fun doLayout() {
            background.setSize(width, height)
            title.setText(app.model.location.info?.name ?: "")
            // With width 400 and a title 120 wide, x is 140; y is centred the same way.
            title.x = (width - title.getWidth()) / 2
            title.y = (height - title.getHeight()) / 2
        }
    }
}
