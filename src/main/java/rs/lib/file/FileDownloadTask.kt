/*
 * doStart makes the client, checks for existing files and works out the target file on the
 * starting thread, then starts a plain Thread that downloads and posts onDownloaded back through a
 * Handler. onDownloaded is where the task ends after a download; with a client it ends when the
 * client's finish signal fires. resultFile is kept only when the download succeeded.
 */
package rs.lib.file

import android.os.Handler
import android.os.Looper
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * Downloads url into dir, under the last segment of its path, on a thread of its own; it finishes on
 * the thread it was started on. With a client, the client is asked first whether its files are
 * there already, and the task finishes as the client does with the downloaded file.
 */
open class FileDownloadTask(
    val url: String,
    val dir: File,
    private val clientFactory: (() -> FileDownloadClient)? = null,
) : Task() {
    var resultFile: File? = null
        private set
    private var client: FileDownloadClient? = null

    override fun doStart() {
        val c = clientFactory?.invoke()
        client = c
        if (c != null) {
            c.dir = dir
            if (c.checkFilesExist()) {
                done()
                return
            }
        }
        // A thread without a looper falls back to the main looper, so the result then arrives on
        // the main thread.
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        val file = try {
            // URL.path excludes the query, so for .../maps/tiles.zip?v=2 the file is
            // dir/tiles.zip.
            File(dir, URL(url).path.substringAfterLast('/'))
        } catch (e: MalformedURLException) {
            errorFinish(RsError("error", "Bad url=$url"))
            return
        }
        Thread {
            val error = try {
                download(file)
                null
            } catch (e: IOException) {
                // Deleting on IOException leaves no partial file in dir for checkFilesExist to
                // find later.
                file.delete()
                RsError("error", "Download failed, url=$url, $e")
            }
            handler.post { onDownloaded(file, error) }
        }.start()
    }

    private fun download(file: File) {
        val connection = URL(url).openConnection()
        // Non-HTTP connections skip the status check. A status outside 200..299 throws an
        // IOException and is handled like a network failure.
        if (connection is HttpURLConnection && connection.responseCode !in 200..299) {
            throw IOException("HTTP " + connection.responseCode)
        }
        // dir is created only after the status check passes.
        dir.mkdirs()
        connection.getInputStream().use { input -> file.outputStream().use { input.copyTo(it) } }
    }

    private fun onDownloaded(file: File, error: RsError?) {
        // The task may have been finished or cancelled while the thread ran, and then the result
        // is dropped.
        if (isFinished) return
        resultFile = file.takeIf { error == null }
        val c = client
        if (c == null) {
            if (error == null) done() else errorFinish(error)
            return
        }
        c.resultFile = resultFile
        c.downloadError = error
        // The listener is added before start so the client's finish is never missed; a client
        // failure without its own error gets a generic one.
        c.onFinishSignal.add { if (c.isSuccess) done() else errorFinish(c.error ?: RsError("error", "download failed")) }
        c.start()
        // The client is started first because it can only finish once it is running.
        c.onDownloadComplete(error != null)
    }
}
