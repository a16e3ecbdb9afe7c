/*
 * Tracks only whether it is running: start sets the flag, dispose clears it, and nothing else can
 * change it.
 */
package app.controller

import app.core.AppController

/**
 * Runs beside the landscape screen from its preload to its disposal; the screen's parallax drag
 * methods move the inspector folder themselves.
 */
class ParallaxPanelController(private val app: AppController) {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    fun dispose() {
        isStarted = false
    }
}
