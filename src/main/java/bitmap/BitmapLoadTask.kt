/*
 * Loads a bitmap off the calling thread and reports back to that thread as the task's result.
 */
package bitmap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import rs.lib.mp.RsError
import rs.lib.mp.task.Task

/**
 * Decodes the image file at bitmapPath on a thread of its own, for a texture under texturePath; it
 * finishes on the thread it was started on.
 */
class BitmapLoadTask(private val bitmapPath: String, texturePath: String) : Task() {
    var bitmap: Bitmap? = null
        private set

    init {
        name = "BitmapLoadTask, bitmapPath=$bitmapPath, texturePath=$texturePath"
    }

    override fun doStart() {
        // Without a Looper on the starting thread, the result goes to the main thread.
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        Thread {
            val result = BitmapFactory.decodeFile(bitmapPath)
            handler.post {
                // A task that finished in the meantime drops the result.
                if (isFinished) return@post
                bitmap = result
                // decodeFile gives null for a missing or undecodable file, which ends the task
                // with an error.
                if (result != null) done() else errorFinish(RsError("loadError", "Bitmap decode failed, path=$bitmapPath"))
            }
        }.start()
    }
}
