/*
 * FileDownloadTask drives this task in a fixed order. It sets dir before checkFilesExist, sets
 * resultFile and downloadError after the download, starts the client and then calls
 * onDownloadComplete. finishDownload turns a download error into errorFinish, with a generic error
 * when none was set; otherwise it calls onDownloadTaskFinish, which can be overridden to handle
 * resultFile and must end the task.
 */
package rs.lib.file

import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import java.io.File

/**
 * What a FileDownloadTask does with its file: it may find its files already there (then nothing is
 * downloaded), and it handles the downloaded resultFile. The download task finishes with it.
 */
abstract class FileDownloadClient : Task() {
    lateinit var dir: File
    var resultFile: File? = null
    /**
     * Internal, so only code in this module such as FileDownloadTask sets it.
     */
    internal var downloadError: RsError? = null

    /** True when the files this client makes are already in dir or the data dir. */
    open fun checkFilesExist(): Boolean = false

    /** A folder that may hold the files already, or null. */
    open fun findDataDir(): File? = null

    open fun onDownloadComplete(hasError: Boolean) {
        finishDownload(hasError)
    }

    /** Fails with the download's error, or hands the downloaded file on. */
    fun finishDownload(hasError: Boolean) {
        if (hasError) {
            errorFinish(downloadError ?: RsError("error", "download failed"))
        } else {
            onDownloadTaskFinish()
        }
    }

    open fun onDownloadTaskFinish() {
        done()
    }
}
