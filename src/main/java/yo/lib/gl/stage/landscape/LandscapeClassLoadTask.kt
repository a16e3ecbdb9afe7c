/*
 * Loads a landscape that is not a photo through two chained subtasks. First it syncs a
 * LandscapeInfo for the id. If that succeeds, it builds the landscape with the info's builder,
 * initialises it with the context and queues the landscape's preload task. On finish it logs the
 * load time if a landscape was created, and disposes that landscape if the task was cancelled.
 */
package yo.lib.gl.stage.landscape

import core.Clock
import core.Log
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import store.LandscapeStore
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * Loads landscape data and creates the landscape.
 * For photo landscape use [PhotoLandscapeLoadTask]
 */
class LandscapeClassLoadTask(context: LandscapeStore, landscapeId: String) :
        LandscapeLoadTask(context, landscapeId) {
    private lateinit var glInfo: LandscapeInfo
    /**
     * Set only after the landscape is built and initialised, so doFinish can tell whether the
     * lateinit landscape holds a value. Reading that property before it is set would throw.
     */
    private var isLandscapeCreated = false

    init {
        name = "LandscapeClassLoadTask, landscapeId=$landscapeId"
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        var isOk = isLandscapeCreated
        if (isOk) {
            Log.info("\"${checkNotNull(landscape.info).manifest.name}\" landscape load time: ${(Clock.currentTimeMillis() - startMs) / 1000.0f} sec")
        }
        if (isCancelled) {
            if (isOk) {
                landscape.dispose()
            }
        }
    }

    override fun doInit() {
        super.doInit()

        glInfo = LandscapeInfo(landscapeId)
        val glInfoInitTask = glInfo.syncToMainInfo()
        glInfoInitTask.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                if (!glInfoInitTask.isSuccess) {
                    return
                }
                val landscapeBuilder = checkNotNull(glInfo.landscapeBuilder)
                landscape = checkNotNull(landscapeBuilder.invoke() as Landscape?)
                landscape.init(context, glInfo)
                isLandscapeCreated = true

                val preloadTask = landscape.createPreloadTask()
                add(preloadTask, false)
            }
        }
        add(glInfoInitTask, false)
    }
}
