/*
 * Runs the per-frame loop for a stage, from queued callbacks through rendering and event dispatch.
 * renderFrame runs queued pre-update callbacks, resets the texture registry, updates the stage
 * transform and renders the quad batch. It then updates the FPS counter, ticks the thread
 * controller, runs the post-update callbacks and dispatches onFrameEnd, then onRender if the
 * subclass's shouldRender allows. While the renderer is active, renderFrame starts frameTimer, and
 * the timer's tick sets suspended; a suspended frame only dispatches onSuspend. setViewportSize
 * keeps the projection matrix, stage size and GL viewport in step.
 */
package rs.lib.mp.pixi

import core.Callback
import core.Clock
import gl.buffers.GlApi
import gl.ShaderManager
import input.InputEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController
import app.time.DelayTimer

abstract class StageRenderer(name: String) {
    var name: String = name
    var isInitialized = false
    lateinit var threadController: ThreadController
        protected set
    lateinit var stage: Stage
    var width = 0
        private set
    var height = 0
        private set
    private var lastFrameTime = 0L
    private var elapsedMs = 0
    private var frameCount = 0
    var fps = 0
        private set
    /**
     * Setting false clears suspended and stops frameTimer, so the next active frame restarts the
     * timer from reset; setting true only stores the value.
     */
    var isActive: Boolean = false
        set(value) {
            if (!value) {
                suspended = false
                frameTimer.stop()
            }
            field = value
        }
    var suspended = false
    var isDirty = false
        private set
    var tmpMatrix: FloatArray? = null
    var clipRect: Rectangle? = null
    var onStart = EventDispatcher<Any>()
    var onStop = EventDispatcher<Any>()
    val onRender = EventDispatcher<Event>()
    val onResize = EventDispatcher<Any>()
    var onSuspend = EventDispatcher<Any>()
    var onFrameEnd = EventDispatcher<Any>()
    val onContextDropped = EventDispatcher<Event>()
    val onContextCreated = EventDispatcher<Event>()
    val projectionMatrix = MatrixUtil.create()
    /**
     * Built on first access by the subclass's createTextureRegistry, which happens at the latest
     * in the first renderFrame; resetTextureRegistry disposes this same instance rather than
     * replacing it.
     */
    val textureRegistry: TextureRegistry by lazy {
        createTextureRegistry()
    }
    var glesVersion = 2
        protected set
    /**
     * Started by renderFrame only while active and not suspended; its tick reaches
     * suspendListener, which sets suspended.
     */
    private val frameTimer = DelayTimer(2000L, 1)
    var maxAnisotropy = 1
        protected set
    var scale = 1f

    /**
     * Compares against Clock's controller for the calling thread; throws if threadController has
     * not been assigned yet, since it is lateinit.
     */
    val isGlThread: Boolean
        get() = threadController == Clock.currentThreadController()

    /**
     * Both lists gain entries only inside blocks passed to threadController.post, and renderFrame
     * drains them.
     */
    private val preUpdateCallbacks = ArrayList<Function0<Unit>>()
    private val postUpdateCallbacks = ArrayList<Function0<Unit>>()

    var maxFps: Int = 50
        set (value) {
            if (field == value) return
            field = value
        }

    var maxTextureSize = 0
        protected set

    val shaderManager = ShaderManager()

    /** True where the system turned animations off; then effects jump to their end. */
    open fun isAnimationDisabled(): Boolean = false

    /**
     * Draws only world-visible objects but flushes the batch in both cases.
     */
    fun drawObject(dob: DisplayObject) {
        if (dob.isWorldVisible) {
            renderBatch.drawObject(dob)
        }
        renderBatch.flush()
    }

    fun resetTextureRegistry() {
        textureRegistry.dispose()
    }

    /**
     * Must be assigned by the subclass before drawObject, renderFrame or the draw statistics are
     * used.
     */
    protected lateinit var renderBatch: QuadBatchRenderer


    /**
     * Does nothing if the size is unchanged, so onResize fires only on a real change. Only matrix
     * entries 0, 5, 12 and 13 are written. For 800x600 they become 0.0025, -0.00333, -1 and 1,
     * mapping pixel (0,0) to clip (-1,1) and (800,600) to (1,-1). Also requires stage to be
     * assigned.
     */
    fun setViewportSize(width: Int, height: Int) {
        if (this.width == width && this.height == height) {
            return
        }
        this.width = width
        this.height = height
        val matrix = projectionMatrix
        matrix[0] = (2.0f / width)
        matrix[5] = (-2.0f / height)
        matrix[12] = -1f
        matrix[13] = 1f
        this.stage.setSize(width, height)
        GlApi.viewport(0, 0, width, height)
        onResize.dispatch(null)
    }

    var isDisposed = false
        private set

    fun markDirty() {
        this.isDirty = true
    }

    /**
     * Runs at once only on the GL thread with a live context. Otherwise the action is queued as a
     * pre-update callback, so it runs at the start of a later frame that is not suspended.
     */
    fun runOnGlThread(action: Function0<Unit>) {
        if (isGlThread && GlApi.hasContext(this)) {
            action()
        } else {
            threadController.post { preUpdateCallbacks.add(action) }
        }
    }

    fun checkGlThread(where: String) {
        if (!isGlThread) {
            throw RuntimeException(where + " Wrong GL thread")
        }
    }

    /**
     * Detaches suspendListener so a later timer tick no longer suspends. It leaves the timer and
     * the texture registry as they are.
     */
    open fun dispose() {
        this.isDisposed = true
        this.frameTimer.onTick.remove(this.suspendListener)
        shaderManager.dispose()
    }


    // Suspends rendering once the frame timer fires
    private val suspendListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            this@StageRenderer.suspended = true
        }
    }

    /**
     * suspendListener is declared above this block, so it is already set when added. Moving init
     * above it would add null.
     */
    init {
        frameTimer.onTick.add(suspendListener)
    }

    fun onAttach() {}

    fun renderFrame() {
        // Returns without dispatching anything once the controller is disposed.
        if (this.threadController.isDisposed()) {
            return
        }
        val frameTimer = this.frameTimer
        if (this.isActive && !this.suspended) {
            if (!frameTimer.isRunning()) {
                frameTimer.reset()
                frameTimer.start()
            }
        }
        // A suspended frame skips rendering and both callback lists, so queued callbacks wait
        // until suspended is cleared.
        if (this.suspended) {
            this.onSuspend.dispatch(null)
            return
        }

        val preUpdateCallbacks = preUpdateCallbacks
        // The count is taken before the loop, which calls indexes 0 to n1-1 in order, and only
        // that prefix is cleared afterwards. If a callback throws, the clear is skipped and the
        // same callbacks run again next frame.
        val n1 = preUpdateCallbacks.size
        if (n1 != 0) {
            if (n1 > 0) {
                var i = 0
                while (true) {
                    val j = i++
                    preUpdateCallbacks[j]()
                    i = j + 1
                    if (i < n1) {
                        continue
                    }
                    break
                }
            }
            preUpdateCallbacks.subList(0, n1).clear()
        }

        val stage = this.stage
        // Called each frame before the stage transform and batch render.
        textureRegistry.reset()

        stage.updateTransform()

        renderBatch.render()
        val now = Clock.currentTimeMs()
        // The first frame only records the time. Negative deltas count as zero. Worked example at
        // 20 ms per frame: elapsed reaches 1000 on the 50th delta, when frameCount is 49, so fps
        // becomes 49; the counters reset and then frameCount becomes 1.
        val lastTime = this.lastFrameTime
        if (lastTime == 0L) {
            this.lastFrameTime = now
        } else {
            var dt = now - lastTime
            if (dt < 0L) dt = 0L
            this.lastFrameTime = now
            this.elapsedMs = elapsedMs + dt.toInt()
            if (elapsedMs >= 1000) {
                this.fps = frameCount
                this.frameCount = 0
                this.elapsedMs = 0
            }
            this.frameCount++
        }

        // The controller is ticked after rendering and before the post-update callbacks run.
        threadController.tick()
        val postUpdateCallbacks = postUpdateCallbacks
        // Same snapshot-and-clear scheme as the pre-update list.
        val n = postUpdateCallbacks.size
        if (n != 0) {
            if (n > 0) {
                var i = 0
                while (true) {
                    val j = i++
                    postUpdateCallbacks[j]()
                    i = j + 1
                    if (i < n) {
                        continue
                    }
                    break
                }
            }
            postUpdateCallbacks.subList(0, n).clear()
        }
        // onFrameEnd fires on every frame that is not suspended; onRender also needs shouldRender
        // to return true.
        this.onFrameEnd.dispatch(null)
        if (this.shouldRender()) {
            onRender.dispatch(null)
        }
    }

    abstract fun shouldRender(): Boolean

    fun markClean() {
        this.isDirty = false
    }

    abstract fun createTextureRegistry(): TextureRegistry

    /**
     * Both values come from the batch's figures for the last rendered frame.
     */
    val drawCallsCount: Int get() = renderBatch.drawCallsLastFrame
    val renderBatchSize: Int get() = renderBatch.quadCountLastFrame

    fun postRunnable(runnable: Callback) {
        addPostUpdateCallback {
            runnable.run()
        }
    }

    /**
     * The action is added only when the controller runs the posted block, so it executes at the
     * earliest in the renderFrame after that.
     */
    fun addPostUpdateCallback(action: Function0<Unit>) {
        threadController.post { postUpdateCallbacks.add(action) }
    }

    fun addPreUpdateCallback(action: Function0<Unit>) {
        threadController.post {
            preUpdateCallbacks.add(action)
        }
    }

    fun getTextureRegistryMemory(): Double {
        // If textureCount is an Int, the first division truncates, so 3,000,000 gives 2929 /
        // 1024.0 ≈ 2.86.
        return textureRegistry.textureCount / 1024 / 1024.0;
    }

    fun onInput(event: InputEvent) {}

    companion object {

    }
}
