/*
 * Keeps the list of textures belonging to one `StageRenderer`. Registering and unregistering run
 * on the renderer's thread, as checked by its thread controller. Releasing a loaded texture is
 * deferred to the renderer's next pre-update callback.
 */
package rs.lib.mp.pixi

import app.platform.AppContext
import core.Log
import java.io.File
import log.Logger

open class TextureRegistry(val renderer: StageRenderer) {
    var textureCount = 0
    val textures = ArrayList<Texture>()

    operator fun contains(texture: Texture): Boolean {
        return textures.contains(texture)
    }

    open fun clear() {
        textures.clear()
    }

    open fun reset() {
    }


    /**
     * A disposed renderer gets a report and no change. Registering the same texture twice throws.
     */
    fun registerTexture(texture: Texture) {
        if (renderer.isDisposed) {
            Logger.instance.report(IllegalStateException("PixiRenderer is already disposed, skipped"))
            return
        }
        renderer.threadController.checkThread()
        if (PixiDebug.debug) Log.info("registerTexture(), name=${texture.name}, renderer.name=${renderer.name}")
        if (texture in textures) {
            throw RuntimeException("Texture is already registered")
        }
        textures.add(texture)
    }

    /**
     * The folder of the textures made from downloaded bitmaps.
     */
    fun getDefault(): File = File(AppContext.getContext().cacheDir, "textures")

    open fun dispose() {
    }

    /**
     * The texture leaves the list at once, but its release waits for the pre-update callback. The
     * callback skips the release if the texture was disposed in between.
     */
    fun unregisterTexture(texture: Texture) {
        renderer.threadController.checkThread()
        if (texture.isLoaded) {
            renderer.addPreUpdateCallback {
                if (!texture.isDisposed) {
                    texture.release()
                }
            }
        } else if (PixiDebug.debug) {
            Log.info("Unregister texture, texture was not bind, name=${texture.name}, skipped, name=${renderer.name}")
        }
        textures.remove(texture)
    }
}
