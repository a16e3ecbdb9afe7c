/*
 * Runs the wallpaper's screen lifecycle. createLandscapeController and showWaitScreen must run
 * before onLandscapeLoaded and disposeAll read their lateinit results. When a landscape arrives,
 * it picks a phone or tablet screen, puts it on the stage, attaches the controller and keeps the
 * screen sized to the stage through a resize listener. disposeAll tears down only what has been
 * created, judged by stage readiness, GL context and whether a landscape loaded, and it releases
 * the renderer last.
 */
package app.wallpaper.landscape

import config.Config
import app.render.WaitScreenController
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Stage
import app.render2.GlSurfaceRenderer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.wallpaper.Wallpaper

class WallpaperScreenManager(val landscapeEngine: Wallpaper.Engine, val renderer: GlSurfaceRenderer) {
    /**
     * Stops disposeAll from touching the lateinit screen before onLandscapeLoaded has set it.
     */
    private var landscapeLoaded = false

    lateinit var screen: BaseLandscapeScreen

    lateinit var waitScreenController: WaitScreenController

    lateinit var landscapeController: LandscapeController

    val stage: Stage?
        get() = renderer.stage

    companion object {
        @JvmStatic
        fun onResize(manager: WallpaperScreenManager) {
            manager.updateScreenSize()
        }
    }

    private fun updateScreenSize() {
        val stage = checkNotNull(stage)
        screen.setSize(stage.width, stage.height)
        screen.apply()
    }

    fun onLandscapeLoaded(landscape: Landscape) {
        landscapeLoaded = true

        landscapeController.setLandscape(landscape)
        val stage = checkNotNull(stage)

        screen = if (Config.isPhone) PhoneLandscapeScreen(landscapeEngine) else TabletLandscapeScreen(landscapeEngine)
        // The screen must be on the stage before attach, because attach needs a non-null stage for
        // its scheme controller.
        stage.addChildAt(screen, 0)
        screen.attach(landscapeController)

        // Sizes the screen once now; the listener covers only later resizes.
        updateScreenSize()
        stage.onResize.addListener(resizeListener)
    }

    private val resizeListener: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(e: Any) {
            onResize(this@WallpaperScreenManager)
        }
    }

    fun disposeAll() {
        if (landscapeEngine.isStageReady()) {
            landscapeController.disposeLandscape()
        }
        if (renderer.hasGlContext()) {
            stage!!.uiManager.activeWindow?.dispose()
            waitScreenController.disposeWait()
        }
        if (landscapeLoaded) {
            screen.dispose()
            stage!!.onResize.removeListener(resizeListener)
        }
        // Runs on every call, after all stage-dependent cleanup.
        renderer.release()
    }

    fun createLandscapeController() {
        landscapeController = LandscapeController(landscapeEngine)
    }

    fun showWaitScreen() {
        waitScreenController = WaitScreenController(renderer)
        waitScreenController.name = "Wallpaper"
    }
}
