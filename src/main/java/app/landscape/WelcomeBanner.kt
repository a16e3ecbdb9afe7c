/*
 * start builds the text once and sizes the banner to it. A second call does nothing. With no theme
 * it returns without building anything, so a later call can try again.
 */
package app.landscape

import app.text.TextField
import locale.Localizer
import rs.lib.mp.gl.display.GlSizedObject
import rs.lib.mp.pixi.Stage

/**
 * The welcome line at the bottom of the screen, started when the screen first shows it.
 */
class WelcomeBanner : GlSizedObject() {
    private var text: TextField? = null

    fun start() {
        if (text != null) return
        val style = Stage.instance.uiManager.getTheme()?.smallFontStyle ?: return
        val text = TextField(style)
        text.setText(Localizer.translate("Welcome"))
        addChild(text)
        this.text = text
        setSize(text.getWidth(), text.getHeight())
    }
}
