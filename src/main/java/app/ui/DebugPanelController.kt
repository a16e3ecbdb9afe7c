/*
 * Adds an fps label to the overlay and refreshes it after every rendered frame; dispose undoes
 * both.
 */
package app.ui

import app.core.AppController
import app.text.TextField
import m6.RuntimeFlags
import rs.lib.mp.event.EventListener

/**
 * In debug runs, shows the renderer's frames per second in the screen's top left corner.
 */
class DebugPanelController(private val app: AppController) {
    private var label: TextField? = null

    private val onFrame = EventListener<Any?> {
        label?.setText("fps " + app.view.glRenderer.fps)
    }

    fun start() {
        // Without the debug flag or a theme small font style nothing is made, and dispose then
        // does nothing.
        if (!RuntimeFlags.debug) return
        val style = app.view.stage.uiManager.getTheme()?.smallFontStyle ?: return
        val label = TextField(style)
        this.label = label
        app.view.overlayContainer.addChild(label)
        app.view.glRenderer.onFrameEnd.add(onFrame)
    }

    fun dispose() {
        // A null label means start added no listener.
        val label = label ?: return
        app.view.glRenderer.onFrameEnd.remove(onFrame)
        label.parent?.removeChild(label)
        label.dispose()
        this.label = null
    }
}
