/*
 * Decodes the landscape's photo: from photo.jpg in a folder, from a file, or through the content
 * resolver for any other uri. It uploads the photo as a trilinear texture and reads mask.png from
 * the folder when that file is present.
 */
package yo.lib.gl.stage.landscape.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.platform.AppContext
import java.io.File
import rs.lib.android.pixi.AndroidTexture
import rs.lib.mp.RsError
import rs.lib.mp.pixi.Texture
import rs.lib.mp.task.Task
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Reads the photo of a photo landscape view and its mask into a texture and a bitmap. scale is the
 * photo's pixels per vector unit.
 */
class PhotoLoadTask(private val view: PhotoLandscapeView) : Task() {
    var texture: AndroidTexture? = null
        private set
    var maskBitmap8: Bitmap? = null
        private set
    val depthTexture: AndroidTexture? = null
    val parallaxTexture: AndroidTexture? = null
    val waterMaskTexture: AndroidTexture? = null
    var scale = 1f
        private set

    init {
        name = "PhotoLoadTask"
    }

    override fun doStart() {
        val id = view.landscape.requireInfo().id
        val folder = File(id)
        // Decoding returns null for non-images; decode turns that into an error, which is caught
        // below.
        val photo = try {
            when {
                folder.isDirectory -> decode(File(folder, PhotoLandscape.PHOTO_FILE_NAME))
                folder.isFile -> decode(folder)
                else -> decode(Uri.parse(id))
            }
        } catch (e: Exception) {
            errorFinish(RsError("photoLoadError", "$id: $e"))
            return
        }
        val mask = File(folder, PhotoLandscape.MASK_FILE_NAME)
        // A mask that fails to decode leaves maskBitmap8 null.
        if (mask.isFile) maskBitmap8 = BitmapFactory.decodeFile(mask.path)
        val t = AndroidTexture(view.renderer.textureRegistry, Texture.FILTER_TRILINEAR)
        t.bitmap = photo
        t.createGLTexture()
        texture = t
        // Pixels per vector unit: a photo twice DEFAULT_SIZE wide gives 2.
        scale = photo.width / LandscapeView.DEFAULT_SIZE
        done()
    }

    private fun decode(file: File): Bitmap = BitmapFactory.decodeFile(file.path) ?: error("not an image")

    /**
     * use closes the stream once decoding ends.
     */
    private fun decode(uri: Uri): Bitmap =
        AppContext.getContext().contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) } ?: error("not an image")
}
