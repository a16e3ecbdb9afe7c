package app.landscape

import app.core.AppController
import yo.lib.gl.ui.timeBar.TimeBar

/**
 * Makes the time bar of the HUD on first request.
 */
class TimeBarController(private val app: AppController) {
    private var bar: TimeBar? = null

    val view: TimeBar
        get() = requestView()

    val timeBar: TimeBar
        get() = requestView()

    fun requestView(): TimeBar = bar ?: TimeBar().also { bar = it }

    fun dispose() {
        bar?.dispose()
        bar = null
    }
}
