/*
 * Runs the live wallpaper: each Engine drives its own GLSurfaceView, which renders into the
 * wallpaper surface. onCreate builds the home-location model and starts the renderer. The first GL
 * surface queues start(), which shows a wait screen and loads the textures, then the landscape.
 * Flags set on the GL thread (surfaceReady, stageReady, landscapeLoaded) gate the work that the
 * visibility, offset and destroy callbacks queue there.
 */
package yo.wallpaper

import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.model.GlModelFactory
import app.render2.GlSurfaceRenderer
import app.wallpaper.landscape.WallpaperScreenManager
import glmodel.GlModel
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import k9.AppContext
import nd.LocationManager
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.task.Task
import sound.SoundManager
import yo.lib.gl.stage.AndroidYoStage
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory
import yo.lib.mp.gl.core.CoreGlStage

/**
 * The live wallpaper: each engine shows the home location's landscape on a GL surface of its own,
 * panned with the launcher's pages.
 */
class Wallpaper : WallpaperService() {
    override fun onCreateEngine(): WallpaperService.Engine = Engine()

    inner class Engine : WallpaperService.Engine() {
        /**
         * A GL view drawing into the wallpaper's surface rather than a window's.
         */
        inner class SurfaceView : GLSurfaceView(this@Wallpaper) {
            /**
             * Null until the renderer's first onSurfaceCreated has run.
             */
            val stage: Stage?
                get() = if (surfaceReady) renderer.stage else null

            override fun getHolder(): SurfaceHolder = surfaceHolder
        }

        val surfaceView = SurfaceView()
        val view: SurfaceView
            get() = surfaceView
        private var createdStage: AndroidYoStage? = null
        val renderer: GlSurfaceRenderer = object : GlSurfaceRenderer("wallpaper", surfaceView, object : Stage.StageFactory {
            // The first call makes the stage and later calls return it, so the renderer never gets
            // a second stage.
            override fun create(renderer: StageRenderer): Stage = createdStage ?: AndroidYoStage(renderer).also { createdStage = it }
        }) {
            override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
                super.onSurfaceCreated(gl, config)
                // onSurfaceCreated can run again for a new surface; the flag makes start() run at
                // most once per engine.
                if (!surfaceReady) {
                    surfaceReady = true
                    // queueEvent puts start() back on the GL thread, whichever thread runWhenReady
                    // calls back on.
                    AppContext.getInstance().runWhenReady { surfaceView.queueEvent { start() } }
                }
            }
        }
        val screenManager = WallpaperScreenManager(this, renderer)
        // Both are set in onCreate; reading either one earlier throws
        // UninitializedPropertyAccessException.
        lateinit var glModel: GlModel
        lateinit var soundManager: SoundManager
        val model = Model()
        private var surfaceReady = false
        private var stageReady = false
        private var landscapeLoaded = false
        private var visible = false
        // The launcher's latest horizontal offset. It is stored even before the landscape loads,
        // so loadLandscape can apply it.
        private var xOffset = 0f

        /**
         * The state the landscape starts in: played while the wallpaper is visible.
         */
        inner class Model {
            val initialState: Boolean
                get() = visible
        }

        fun getXOffset(): Float = xOffset

        fun isStageReady(): Boolean = stageReady

        override fun onCreate(holder: SurfaceHolder) {
            super.onCreate(holder)
            glModel = GlModelFactory(AppContext.getInstance().model).create()
            // The wallpaper always shows the home location, so the model is pinned to it here.
            glModel.location.select(LocationManager.HOME)
            soundManager = SoundManager(this@Wallpaper, "sound")
            // GLSurfaceView needs the client version set before setRenderer, which also starts its
            // GL thread.
            surfaceView.setEGLContextClientVersion(2)
            surfaceView.setRenderer(renderer)
        }

        /**
         * On the GL thread, once the stage and the host exist: the wait screen shows while the
         * textures and the landscape load.
         */
        private fun start() {
            // The controller must exist before stageReady is set, because queued visibility events
            // reach its landscapeHost once the flag is true.
            screenManager.createLandscapeController()
            stageReady = true
            screenManager.showWaitScreen()
            val wait = screenManager.waitScreenController
            renderer.stage.addChild(wait.screen)
            wait.start()
            val textures = (renderer.stage as CoreGlStage).coreTexturesRepo.loadTextures(renderer)
            // The landscape load waits for the core textures' finish signal.
            textures.onFinishSignal.add { _: Event? -> loadLandscape() }
            textures.start()
        }

        private fun loadLandscape() {
            val id = AppContext.getInstance().landscapeRepository.getLandscapeIdForLocation(LocationManager.HOME)
            val task = LandscapeLoadTaskFactory.build(screenManager.landscapeController.landscapeContext, id)
            task.onFinishCallback = Task.OnFinishCallback {
                if (task.isSuccess && !renderer.isDisposed) {
                    screenManager.onLandscapeLoaded(task.landscape)
                    // Setting landscapeLoaded lets later offset events through. The call after it
                    // applies any offset that arrived during loading, which onOffsetsChanged
                    // skipped.
                    landscapeLoaded = true
                    screenManager.landscapeController.onXOffsetChanged()
                    screenManager.waitScreenController.screen.fadeOut(null)
                }
            }
            task.start()
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            // The view is never attached to a window, so it learns of the wallpaper surface only
            // through these forwarded calls.
            surfaceView.surfaceCreated(holder)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            surfaceView.surfaceChanged(holder, format, width, height)
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            // The view's surfaceDestroyed waits for the GL thread to stop using the surface, so it
            // runs before super.
            surfaceView.surfaceDestroyed(holder)
            super.onSurfaceDestroyed(holder)
        }

        /**
         * A hidden wallpaper draws nothing and its landscape and model stand still.
         */
        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            if (visible) {
                renderer.setPaused(false)
                surfaceView.onResume()
            } else {
                surfaceView.onPause()
                renderer.setPaused(true)
            }
            glModel.setPlay(visible)
            // The lambda captures the parameter rather than the field, so each queued event
            // applies its own visibility in order. Before start() has run, it does nothing.
            surfaceView.queueEvent {
                if (stageReady && !renderer.isDisposed) screenManager.landscapeController.landscapeHost.setContentPlay(visible)
            }
        }

        override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xOffsetStep: Float, yOffsetStep: Float, xPixelOffset: Int, yPixelOffset: Int) {
            this.xOffset = xOffset
            // Until the landscape has loaded, only the stored xOffset changes.
            surfaceView.queueEvent {
                if (landscapeLoaded && !renderer.isDisposed) screenManager.landscapeController.onXOffsetChanged()
            }
        }

        override fun onDestroy() {
            // disposeAll needs what start() makes; before that only the renderer is released.
            surfaceView.queueEvent { if (stageReady) screenManager.disposeAll() else renderer.release() }
            // These are released at once on this thread, without waiting for the queued GL-thread
            // disposal.
            glModel.dispose()
            soundManager.dispose()
            super.onDestroy()
        }
    }
}
