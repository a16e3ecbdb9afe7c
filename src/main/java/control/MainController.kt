/*
 * Tracks for tutorials whether the main screen is ready and busy, and lazily creates the tutorial
 * controllers it hands out. Once a landscape loads, it listens to the screen's state changes and
 * relays each as onChange through the main thread controller.
 */
package control

import app.core.AppController
import app.guide.TutorialHudSwipeController
import app.guide.TutorialInspectorTouchController
import app.guide.TutorialTimeSwipeController
import core.ThreadManager
import events.EventSignal
import rs.lib.mp.event.Event
import screen.BallScreen

/**
 * The main screen's state for guides: ready once the first landscape shows, busy until then and
 * while the landscape screen shows an info bubble.
 */
class MainController(private val app: AppController) {
    /**
     * Dispatched when isReady() or isBusy() may have changed.
     */
    @JvmField
    val onChange = EventSignal<Any>()
    private var hud: TutorialHudSwipeController? = null
    private var inspector: TutorialInspectorTouchController? = null
    private var timeSwipe: TutorialTimeSwipeController? = null
    var screen: BallScreen? = null

    init {
        app.landscapeLoadedSignal.add { _: Any? ->
            app.view.screen.stateChangeEvent.add { _: Event? -> ThreadManager.instance.mainThreadController.post { onChange.dispatch(null) } }
            onChange.dispatch(null)
        }
    }

    fun isReady(): Boolean = !app.isPreloading() && app.isFirstFrameReady()

    fun isBusy(): Boolean = !isReady() || app.view.screen.isBusy

    /**
     * Created on the first request and reused afterwards; getInspector and getTimeSwipeController
     * follow the same pattern.
     */
    fun getHud(): TutorialHudSwipeController = hud ?: TutorialHudSwipeController(app).also { hud = it }

    fun getInspector(): TutorialInspectorTouchController = inspector ?: TutorialInspectorTouchController(app).also { inspector = it }

    fun getTimeSwipeController(): TutorialTimeSwipeController = timeSwipe ?: TutorialTimeSwipeController(app).also { timeSwipe = it }

    fun dispose() {
    }
}
