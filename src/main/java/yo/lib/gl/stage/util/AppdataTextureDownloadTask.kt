/*
 * Downloads an app-data file and decodes it into the given texture. doStart and doRetry both call
 * load. load builds a TaskGroup with a main-thread BuilderTask inside it. That task runs an
 * optional cache task and then the download. When the download succeeds, the file path is stored.
 * When the main task succeeds, a bitmap decode is appended to the same group. The bitmap is set on
 * the texture only if the decode succeeds. The group's finish then decides between silent cancel,
 * errorFinish and done.
 */
package yo.lib.gl.stage.util

import bitmap.BitmapLoadTask
import core.ThreadManager
import rs.lib.android.pixi.BitmapTexture
import rs.lib.file.FileSystem
import rs.lib.file.FileTask
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.BuilderTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import yo.lib.model.appdata.AppdataFileDownloadTask

class AppdataTextureDownloadTask private constructor(
    val bitmapTexture: BitmapTexture,
    private val serverPath: String,
    private val expirationAgeMs: Long,
) : TextureLoadTask() {
    /**
     * Creates a fresh download task each time the texture asks to load.
     */
    class Builder(private val texture: BitmapTexture, private val serverPath: String, private val expirationAgeMs: Long) : TextureLoadTask.Builder() {
        override fun create(): TextureLoadTask {
            return AppdataTextureDownloadTask(texture, serverPath, expirationAgeMs)
        }
    }

    private var loadTask: TaskGroup? = null
    /**
     * Set by bitmapReadyOnDisk when the download succeeds, and read by afterMainFinish, which runs
     * only after mainTask succeeds.
     */
    private lateinit var bitmapPath: String

    init {
        setTexture(bitmapTexture)
        isUserCanRetryAfterError = true
    }

    private fun createDownloadTask(): FileTask {
        val task = AppdataFileDownloadTask(serverPath, expirationAgeMs)
        task.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (task.isSuccess) {
                    bitmapReadyOnDisk(task)
                }
            }
        }
        return task

    }

    private fun load() {
        val loadTask = TaskGroup()
        this.loadTask = loadTask
        loadTask.setName("AppdataTextureDownloadTask.loadTask")
        loadTask.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // The reference is cleared before branching, so a later doCancel finds nothing to
                // cancel. A cancelled group ends without reporting.
                this@AppdataTextureDownloadTask.loadTask = null
                val error = loadTask.error
                when {
                    loadTask.isCancelled -> Unit

                    error != null -> errorFinish(error)

                    else -> done()
                }
            }
        }

        // The inner group is built on the main thread. When FileSystem supplies a cache task, it
        // is added first and runs before the download ("successive").
        val mainTask = BuilderTask(ThreadManager.instance.mainThreadController, object : TaskBuilder {
            override fun build(): Task {
                val group = TaskGroup()
                group.setName("AppdataTextureDownloadTask.c")
                val cacheTask = FileSystem.createCacheTask()
                if (cacheTask != null) {
                    group.add(cacheTask, false, "successive")
                }

                group.add(createDownloadTask(), false, "successive")
                return group
            }
        })
        mainTask.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (mainTask.isSuccess) {
                    afterMainFinish()
                }
            }
        }
        loadTask.add(mainTask)
        loadTask.start()
    }

    private fun bitmapReadyOnDisk(t: FileTask) {
        // checkNotNull throws if a successful download reported no result file.
        bitmapPath = checkNotNull(t.resultFile).path
    }

    private fun afterMainFinish() {
        val bitmapPath = bitmapPath
        val texturePath = texture.textureManager.getDefault().path
        val task = BitmapLoadTask(bitmapPath, texturePath)
        task.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A cancelled or failed decode leaves the texture unchanged.
                if (task.isCancelled) return
                if (!task.isSuccess) return
                val bitmap = checkNotNull(task.bitmap)
                bitmapTexture.setRsBitmap(bitmap, this@AppdataTextureDownloadTask.bitmapPath)
            }
        }
        // The decode goes into the same group as mainTask, so loadTask's finish handling also
        // covers it. checkNotNull throws if cancel or finish has already cleared loadTask.
        checkNotNull(loadTask).add(task)
    }


    override fun doCancel() {
        if (loadTask != null) {
            // Only a running group is cancelled. In both cases the reference is dropped, so the
            // next load builds a new group.
            if (loadTask!!.isRunning) {
                loadTask!!.cancel()
            }
            loadTask = null
        }
    }

    /**
     * Every retry, manual or not, rebuilds the whole chain, including the download.
     */
    override fun doRetry(manual: Boolean) {
        load()
    }

    override fun doStart() {
        load()
    }

}
