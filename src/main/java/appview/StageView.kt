/*
 * Wires the GL surface to its renderer and keeps the stage and controllers the app view uses. The
 * renderer's factory hands out one stage, and after each surface creation the view tells
 * onSurfaceCreated. setStageController must run before setLandscape. landscapeEnvironment and
 * waitScreenController must be set before the members that read them.
 */
package appview

import app.controller.LandscapeEnvironment
import app.core.AppController
import app.landscape.LandscapeScreen
import app.render.WaitScreenController
import app.render2.GlSurfaceRenderer
import app.stage.StageAppController
import core.Callback
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import rs.lib.mp.event.Event
import rs.lib.mp.gl.display.GlSizedObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.AndroidYoStage
import yo.lib.gl.ui.screen.wait.WaitScreen
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * The app's GL view: the surface, its renderer and stage, the landscape screen and the wait
 * screen that covers it while tasks run. The stage is made once and kept across surface losses.
 */
class StageView(val app: AppController) {
    @JvmField
    val glSurface = AppGlSurfaceView(app.context)
    private var createdStage: AndroidYoStage? = null
    val glRenderer: GlSurfaceRenderer = object : GlSurfaceRenderer("app", glSurface, object : Stage.StageFactory {
        override fun create(renderer: StageRenderer): Stage = createdStage ?: AndroidYoStage(renderer).also { createdStage = it }
    }) {
        override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
            // super runs first so the stage exists when listeners are told.
            super.onSurfaceCreated(gl, config)
            glSurface.onSurfaceCreated.dispatch(Event("surfaceCreated"))
        }
    }
    @JvmField
    val overlayContainer = GlSizedObject()
    @JvmField
    val rulerController = RulerController()
    lateinit var waitScreenController: WaitScreenController
    lateinit var landscapeEnvironment: LandscapeEnvironment
    lateinit var screen: LandscapeScreen
    private var stageController: StageAppController? = null
    val taskRunner = TaskRunner()
    val frameWatcher = FrameWatcher()

    init {
        // GLSurfaceView needs the client version set before setRenderer, which starts the GL
        // thread.
        glSurface.setEGLContextClientVersion(2)
        glSurface.setRenderer(glRenderer)
    }

    val stage: AndroidYoStage
        get() = glRenderer.stage as AndroidYoStage

    /**
     * Null until the renderer first makes the stage, unlike stage, which reads the renderer.
     */
    val ui: Stage?
        get() = createdStage

    fun requireUi(): Stage = checkNotNull(ui)

    val landscapeHost
        get() = landscapeEnvironment.host

    fun setStageController(controller: StageAppController) {
        stageController = controller
        controller.start(this)
    }

    /**
     * Shows the first landscape: the screen takes the host and lays its HUD out.
     */
    fun setLandscape(landscape: Landscape) {
        landscapeHost.landscape = landscape
        // Throws IllegalStateException if setStageController has not run.
        checkNotNull(stageController).onLandscapeReady()
    }

    /**
     * The GL objects are released on the GL thread.
     */
    fun dispose() {
        // The stage controller goes first, on the calling thread.
        stageController?.dispose()
        glSurface.queueEvent {
            // The wait screen controller may never have been set.
            if (::waitScreenController.isInitialized) waitScreenController.dispose()
            glRenderer.dispose()
        }
    }

    /**
     * Runs callbacks once the next frame is drawn.
     */
    inner class FrameWatcher {
        fun onNextFrame(callback: Callback) = glRenderer.runOnNextFrame(callback)
    }

    /**
     * Runs tasks behind the wait screen: it shows while the task runs and fades out after.
     */
    inner class TaskRunner {
        val waitScreen: WaitScreen
            get() = waitScreenController.screen

        fun run(task: Task, force: Boolean) {
            val screen = waitScreen
            screen.setTask(task)
            // force shows the wait screen at once instead of fading it in.
            if (force) screen.instantFadeIn() else screen.fadeIn(null)
            // The listener is added before start, so a task that finishes within start still fades
            // the screen out; while the app is disposing, no fade is started.
            task.onFinishSignal.add { _: Event? -> if (!app.isDisposing()) screen.fadeOut(null) }
            task.start()
        }
    }
}
