/*
 * setRsBitmap does all its work in a block posted to the renderer's thread, and does nothing if
 * the texture is disposed by then. It replaces the name and bitmap and releases any loaded GL
 * texture before making a new one, so repeated calls free the previous GL name.
 */
package rs.lib.android.pixi

import android.graphics.Bitmap
import app.render2.TextureManager

/**
 * A texture filled from a bitmap that arrives later, such as one downloaded; its load task builder
 * fetches the bitmap again after the GL context is lost.
 */
open class BitmapTexture(textureManager: TextureManager, filter: Int) : AndroidTexture(textureManager, filter) {
    /**
     * Makes the GL texture from the bitmap, on the renderer's thread.
     */
    fun setRsBitmap(bitmap: Bitmap, path: String) {
        textureManager.renderer.threadController.post {
            if (!isDisposed) {
                name = path
                this.bitmap = bitmap
                if (isLoaded) release()
                createGLTexture()
            }
        }
    }
}
