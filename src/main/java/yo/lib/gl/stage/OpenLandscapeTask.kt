/*
 * A composite task that loads a landscape and hands it to the host. For server ids it first
 * downloads whichever manifest, photo and mask files the landscape folder lacks, then adds the
 * load task. On success the loaded landscape goes to the host.
 */
package yo.lib.gl.stage

import java.io.File
import k9.AppContext
import landscape.LandscapeIdUtils
import rs.lib.file.FileDownloadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.landscape.LandscapeLoadTask
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.model.LandscapeManifest

/**
 * Loads a landscape by its id and shows it in the host once loaded. A server landscape is loaded
 * from the folder its files are downloaded to, after the files it lacks are downloaded.
 */
class OpenLandscapeTask(private val host: LandscapeHost, val landscapeId: String) : CompositeTask() {
    private lateinit var loadTask: LandscapeLoadTask

    init {
        name = "OpenLandscapeTask, landscapeId=$landscapeId"
    }

    /**
     * loadTask is set only once the load task is added, so reading this before then throws.
     */
    val landscape: Landscape
        get() = loadTask.landscape

    override fun doInit() {
        // The repository maps the given id to the folder path where files are checked and
        // downloaded.
        val id = AppContext.getInstance().landscapeRepository.getLandscapeId(landscapeId)
        // Only server ids are checked; other ids go straight to loading, even if files are absent.
        val missing = if (LandscapeIdUtils.isServerId(landscapeId)) SERVER_FILES.filter { !File(id, it).isFile } else emptyList()
        if (missing.isEmpty()) {
            addLoadTask(id)
            return
        }
        val shortId = LandscapeIdUtils.toShortId(landscapeId)
        val download = CompositeTask()
        missing.forEach { download.add(FileDownloadTask(LandscapeIdUtils.getFilePath(shortId, it), File(id))) }
        // A failed download adds no load task.
        download.onFinishSignal.add { if (download.isSuccess) addLoadTask(id) }
        add(download)
    }

    private fun addLoadTask(id: String) {
        loadTask = LandscapeLoadTaskFactory.build(host.context, id)
        add(loadTask)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isSuccess) host.landscape = loadTask.landscape
    }

    companion object {
        private val SERVER_FILES = arrayOf(LandscapeManifest.FILE_NAME, PhotoLandscape.PHOTO_FILE_NAME, PhotoLandscape.MASK_FILE_NAME)
    }
}
