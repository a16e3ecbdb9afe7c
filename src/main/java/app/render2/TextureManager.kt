/*
 * Keeps the renderer's textures and rebuilds them after the GL context is lost. dispose frees
 * nothing: it zeroes the count, sets each texture's id to -1 and gathers their reload tasks into
 * one CompositeTask kept as reloadTask. It then notifies eventDispatcher and starts that task, and
 * clear drops it. uploadSubImage defers partial uploads to the renderer's next pre-update
 * callback.
 */
package app.render2

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import app.bitmap.BitmapManager
import core.Clock
import core.Log
import log.Logger
import m6.RuntimeFlags
import gl.buffers.GlApi
import rs.lib.android.pixi.AndroidTexture
import rs.lib.android.pixi.AndroidTextureLoader
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiDebug
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TextureProviderFactory
import rs.lib.mp.pixi.TextureRegistry
import rs.lib.mp.task.CompositeTask

class TextureManager(renderer: StageRenderer): TextureRegistry(renderer) {
    companion object {
        /**
         * Shared by every TextureManager, so the logging interval counts calls from all of them
         * together.
         */
        private var frameCounter = 0
    }

    @JvmField
    val eventDispatcher = Signal<Any>()
    var reloadTask: CompositeTask? = null
        private set

    override fun clear() {
        reloadTask = null
        super.clear()
    }

    override fun dispose() {
        if (PixiDebug.enabled) {
            Log.debug("RELOAD TEXTURES, TextureManager.invalidateTextures(), textures.size()=" + this.textures.size + ", name=" + this.renderer.name)
        }
        this.textureCount = 0
        val task = CompositeTask()
        task.setName("TextureManager.ReloadTask")
        reloadTask = task

        val n = textures.size
        for (i in 0 until n) {
            // An id of -1 marks the texture as having no GL name; textures without a
            // loadTaskBuilder are marked but not reloaded.
            val baseTexture = textures[i] as AndroidTexture
            baseTexture.id = -1
            val taskBuilder = baseTexture.loadTaskBuilder
            if (taskBuilder != null) {
                task.add(taskBuilder.create(), true)
            }
        }
        // Listeners get null as the event, before the reload task starts.
        eventDispatcher.dispatch(null)
        task.start()
    }

    override fun reset() {
        // Only in debug runs with BitmapManager enabled; the status is posted when the counter is
        // 0, 200, 400 and so on, so the first counted call logs.
        if (!RuntimeFlags.debug || !BitmapManager.isEnabled()) return
        if (frameCounter % 200 == 0) {
            Clock.getThreadController().post(BitmapInfoLogger)
        }
        frameCounter++
    }

    /**
     * Limits the glTexSubImage2D error report to the first one per manager.
     */
    private var errorReported = false

    fun loadTexture(path: String, filter: Int): AndroidTextureLoader {
        return loadTextureFromRenderer(renderer, path, filter)
    }

    fun loadTextureFromRenderer(renderer: StageRenderer, path: String, filter: Int): AndroidTextureLoader {
        val loader = TextureProviderFactory.createTextureProviderFromPath(renderer, path)
        loader.setFilter(filter)
        loader.start()
        // Throws ClassCastException if the factory returns a loader of another type.
        return loader as AndroidTextureLoader
    }

    fun uploadSubImage(texture: AndroidTexture, x: Int, y: Int, bitmap: Bitmap) {
        // Checked at call time; if the texture is disposed before the callback runs, the upload is
        // skipped.
        if (!textures.contains(texture)) {
            throw IllegalStateException("TextureManager.texSubImage2D(), texture is missing in textures, name=" + texture.name)
        }
        this.renderer.addPreUpdateCallback {
            if (RuntimeFlags.debug) {
                GlApi.checkError("before texSubImage2D()")
            }
            if (texture.isDisposed) return@addPreUpdateCallback
            // Binds to texture unit 0 so texSubImage2D writes into this texture, with x and y as
            // the bitmap's top-left offset inside it.
            texture.bind(0)
            GLUtils.texSubImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                x,
                y,
                bitmap,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE
            )
            if (RuntimeFlags.debug) {
                GlApi.checkError("glTexSubImage2D, x=" + x + ", y=" + y + ", bitmap.width=" + bitmap.width + ", bitmap.height=" + bitmap.height + ", baseTexture.width=" + texture.width + ", baseTexture.height=" + texture.height)
                val error = GLES20.glGetError()
                if (error != GLES20.GL_NO_ERROR) {
                    if (!errorReported) {
                        Logger.report(IllegalStateException("glTexSubImage2D, GLES20 error=" + error))
                        errorReported = true
                    }
                }
            }
        }
    }
}
