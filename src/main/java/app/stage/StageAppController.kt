/*
 * start builds the landscape store on the app's moment model and sound manager, wraps it in a host
 * and an environment, and adds the phone screen and then the overlay to the stage. Resizes are
 * ignored until onLandscapeReady, which acts only once.
 */
package app.stage

import app.controller.LandscapeEnvironment
import app.core.AppController
import appview.StageView
import phonescreen.AppPhoneScreen
import rs.lib.mp.event.EventListener
import store.LandscapeStore
import yo.lib.gl.stage.LandscapeHost

/**
 * Puts the app on the stage: the landscape host with its store, the phone screen and the overlay
 * for hints. The screen follows the stage size once its landscape is ready.
 */
class StageAppController(private val app: AppController) {
    private lateinit var view: StageView
    private var ready = false

    private val onStageResize = EventListener<Any?> {
        if (ready) view.screen.setSize(view.stage.width.toFloat(), view.stage.height.toFloat())
    }

    fun start(view: StageView) {
        this.view = view
        val store = LandscapeStore(view.glRenderer, app.model.momentModel, app.soundManager)
        view.landscapeEnvironment = LandscapeEnvironment(LandscapeHost(store))
        view.screen = AppPhoneScreen(app)
        view.stage.addChild(view.screen)
        view.stage.addChild(view.overlayContainer)
        view.stage.onResize.add(onStageResize)
    }

    fun onLandscapeReady() {
        if (ready) return
        ready = true
        view.screen.afterPreload()
        // Calls the resize listener directly, so the screen takes the current stage size before
        // apply even without a resize event.
        onStageResize.onEvent(null)
        view.screen.apply()
    }

    fun dispose() {
        // Guards against dispose before start, when view was never set.
        if (::view.isInitialized) view.stage.onResize.remove(onStageResize)
    }
}
