/*
 * Owns a single WaitScreen. start binds it to the app model's location manager and fades it in at
 * once, and disposeWait detaches it from any parent before disposing it.
 */
package app.render

import app.render2.GlSurfaceRenderer
import k9.AppContext
import yo.lib.gl.ui.screen.wait.WaitScreen

/**
 * Owns the wait screen shown on a renderer's stage while the app loads.
 */
class WaitScreenController(val renderer: GlSurfaceRenderer) {
    var name: String? = null
    val screen = WaitScreen()

    fun start() {
        screen.locationManager = AppContext.getInstance().model.locationManager
        screen.instantFadeIn()
    }

    fun disposeWait() {
        screen.parent?.removeChild(screen)
        screen.dispose()
    }

    fun dispose() = disposeWait()
}
