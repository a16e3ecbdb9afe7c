/*
 * Decodes, shrinks and JPEG-encodes a photo on a daemon thread, then hands the result back on the
 * thread that started the task. It falls back to the main thread's controller when that thread has
 * none. A decode failure or any exception ends the task normally, with photoBytes left null rather
 * than an error.
 */
package skymask

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import core.Log
import core.ThreadManager
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.roundToInt
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadController
import yo.lib.utils.stream.BitmapStreamProvider

/**
 * Reads a photo on a background thread and makes it ready to send: a JPEG whose longer side is at
 * most maxSize. photoBytes stays null when the photo can't be read.
 */
class PreparePhotoTask(private val provider: BitmapStreamProvider, private val maxSize: Int) : Task() {
    var photoBytes: ByteArray? = null
        private set

    override fun doStart() {
        // Captured on the starting thread, so the result is published and done() is called there
        // rather than on the worker thread.
        val controller = ThreadController.current() ?: ThreadManager.instance.mainThreadController
        thread(isDaemon = true, name = "PreparePhotoTask") {
            val bytes = try {
                prepare()
            } catch (e: Exception) {
                Log.w("PreparePhotoTask: $e")
                null
            }
            // Posting keeps photoBytes and done() on the controller's thread; if the task already
            // finished meanwhile, for example by cancellation, the result is dropped.
            controller.post {
                if (isFinished) return@post
                photoBytes = bytes
                done()
            }
        }
    }

    private fun prepare(): ByteArray? {
        val photo = provider.openStream().use { BitmapFactory.decodeStream(it) } ?: return null
        // The longer side decides the scale; with maxSize 1024, a 4000×3000 photo gives 0.256 and
        // becomes 1024×768, while a photo already within the limit gives a scale of at least 1 and
        // is kept as it is.
        val scale = maxSize.toFloat() / max(photo.width, photo.height)
        val resized = if (scale >= 1f) photo else
            Bitmap.createScaledBitmap(photo, (photo.width * scale).roundToInt(), (photo.height * scale).roundToInt(), true)
        val out = ByteArrayOutputStream()
        // Re-encodes at JPEG quality 90 even when no scaling happened.
        resized.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }
}
