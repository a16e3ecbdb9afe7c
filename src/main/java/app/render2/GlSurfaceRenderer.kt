/*
 * Connects a GLSurfaceView's renderer callbacks to StageRenderer's stage drawing. onSurfaceCreated
 * makes a new quad batch and records the GL context. It creates the thread controller only once,
 * builds the stage from the factory and reads texture limits and the GLES version. The next
 * onSurfaceChanged resets the texture registry, signals the context as dropped, rebuilds shaders
 * and the batch, sizes the viewport and then signals it as created; later calls only resize.
 */
package app.render2

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.provider.Settings
import core.Callback
import log.Logger
import app.glthread.GlThreadController
import gl.buffers.GlApi
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.QuadBatchRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TextureRegistry

open class GlSurfaceRenderer(name: String, val glSurfaceView: GLSurfaceView, private val stageBuilder: Stage.StageFactory) : StageRenderer(name), GLSurfaceView.Renderer {
    var glContext: GL10? = null

    /**
     * Set by onSurfaceCreated and cleared by the first onSurfaceChanged after it, so the texture
     * and shader rebuild runs once per new surface.
     */
    private var surfaceInitialized = true

    override fun shouldRender(): Boolean {
        // Frames are rendered only when the view draws on request, not continuously.
        return glSurfaceView.renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    fun hasGlContext(): Boolean {
        return this.glContext != null
    }

    override fun createTextureRegistry(): TextureRegistry {
        return TextureManager(this)
    }

    /**
     * Stage and quad batch are freed only once a GL context has been recorded, and disposing an
     * already disposed batch throws. The texture registry is always cleared, and the thread
     * controller is disposed only after onSurfaceCreated has made it.
     */
    override fun dispose() {
        super.dispose()
        if (hasGlContext()) {
            stage.dispose()
            if (renderBatch.isDisposed) {
                throw IllegalStateException("Check failed.")
            }
            renderBatch.dispose()
        }
        textureRegistry.clear()
        if (isInitialized) {
            threadController.dispose()
        }
    }

    /**
     * In debug runs, the renderer whose frames are checked for GL errors.
     */
    private var debugRenderer: StageRenderer? = null

    fun setDebugMode(renderer: StageRenderer?) {
        debugRenderer = renderer
    }

    override fun onDrawFrame(glUnused: GL10?) {
        renderFrame()
        debugRenderer?.let { GlApi.checkError("frame, renderer=" + it.name) }
    }

    override fun onSurfaceChanged(glUnused: GL10, width: Int, height: Int) {
        if (surfaceInitialized) {
            surfaceInitialized = false
            resetTextureRegistry()
            onContextDropped.dispatch(Event("dropped"))
            this.reloadTextures()
            setViewportSize(width, height)
            onContextCreated.dispatch(Event("created"))
        }
        else {
            setViewportSize(width, height)
        }
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        this.renderBatch = QuadBatchRenderer(this)
        if (this.glContext != null) {
            Logger.report(IllegalStateException("glContext lost"))
        }
        this.glContext = gl
        if (!isInitialized) {
            this.threadController = GlThreadController(glSurfaceView)
            this.isInitialized = true
        }
        surfaceInitialized = true
        this.stage = stageBuilder.create(this)
        val maxVertexTextureLimitArray = FloatArray(1)
        // 34047 = GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT
        GLES20.glGetFloatv(34047, maxVertexTextureLimitArray, 0)
        // Capped at 8, so a device reporting 16 yields 8; if the query sets no value, the array
        // keeps 0 and the result is 0.
        this.maxAnisotropy = Math.min(maxVertexTextureLimitArray[0].toInt(), 8)

        var targetFpsArray = IntArray(1)
        // The array receives GL_MAX_TEXTURE_SIZE, which is stored as maxTextureSize.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, targetFpsArray, 0)
        maxTextureSize = targetFpsArray[0]

        val version = GLES20.glGetString(GLES20.GL_VERSION)
        val isGl30 = version.contains("OpenGL ES 3.")
        this.glesVersion = if (isGl30) 3 else 2
    }

    fun reloadTextures() {
        // Shaders are disposed and the batch replaced so both are rebuilt for the current context;
        // the old batch is disposed before the new one is made.
        shaderManager.dispose()
        renderBatch.dispose()
        renderBatch = QuadBatchRenderer(this)
    }

    /**
     * Pausing starts StageRenderer's frame timer (isActive): a paused renderer
     * draws on for its 2 s, then suspends its frames; resuming clears that, and it draws on.
     */
    fun setPausedState(paused: Boolean) {
        super.isActive = paused
    }

    fun setPaused(paused: Boolean) = setPausedState(paused)

    fun release() = dispose()

    /**
     * The cast relies on createTextureRegistry returning a TextureManager, as it does in this
     * class.
     */
    fun getTextureManager(): TextureManager = textureRegistry as TextureManager

    /** The callback runs after the next stage update. */
    fun runOnNextFrame(callback: Callback) = postRunnable(callback)

    /**
     * True only when the system animator duration scale is exactly 0; a missing setting reads as
     * 1.
     */
    override fun isAnimationDisabled(): Boolean =
        Settings.Global.getFloat(glSurfaceView.context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f

    companion object {
        /** The GL vendor, renderer and version of the current thread's context. */
        @JvmStatic
        fun describe(): String =
            "GL: " + GLES20.glGetString(GLES20.GL_VENDOR) + ", " + GLES20.glGetString(GLES20.GL_RENDERER) + ", " + GLES20.glGetString(GLES20.GL_VERSION)
    }
}
