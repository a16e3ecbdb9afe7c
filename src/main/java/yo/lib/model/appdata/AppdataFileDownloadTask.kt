/*
 * A file task that turns a server path into a file in the app data repository. An existing local
 * file is the result at once; otherwise a child download task fetches it into the file's folder,
 * and its result becomes this task's. On success the file's use is recorded with the given
 * expiration age.
 */
package yo.lib.model.appdata

import rs.lib.file.FileDownloadTask
import rs.lib.file.FileTask
import rs.lib.mp.task.TaskEvent
import server.ServerUrls
import yo.lib.model.repository.YoRepository
import yo.lib.model.server.AppdataServer

/**
 * Gives the local copy of a file of the app-data server, downloading it when it is not there yet,
 * and marks it used.
 */
class AppdataFileDownloadTask(private val serverPath: String, private val expirationAgeMs: Long) : FileTask() {
    private val repository = YoRepository.INSTANCE.getAppDataRepository()

    init {
        name = "AppdataFileDownloadTask, serverPath=$serverPath"
    }

    override fun doInit() {
        val file = repository.fileFor(serverPath)
        // A file already present skips the download, and doStart then finishes at once.
        if (file.isFile) {
            resultFile = file
            return
        }
        val url = ServerUrls.resolve(AppdataServer.SERVER_URL + "/" + serverPath)
        val task = FileDownloadTask(url, checkNotNull(file.parentFile))
        // The child's file is copied over when the child finishes.
        task.onFinishCallback = OnFinishCallback { _: TaskEvent -> resultFile = task.resultFile }
        add(task)
    }

    override fun doStart() {
        if (resultFile != null) done() else super.doStart()
    }

    override fun doFinish(event: TaskEvent) {
        // Only a successful run records the usage.
        if (isSuccess) repository.markFileUsage(serverPath, expirationAgeMs)
    }
}
