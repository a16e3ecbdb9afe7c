package control

import app.core.AppController

/**
 * The main screen's state for guides: ready once the first landscape shows, busy until then and
 * while the landscape screen shows an info bubble.
 */
class MainController(private val app: AppController) {
    fun isReady(): Boolean = !app.isPreloading() && app.isFirstFrameReady()

    fun isBusy(): Boolean = !isReady() || app.view.screen.isBusy

    fun getHud() = app.view.screen.hud

    fun dispose() {
    }
}
