package yo.lib.gl.stage

import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.landscape.LandscapeLoadTask
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * Loads a landscape by its id and shows it in the host once loaded.
 */
class OpenLandscapeTask(private val host: LandscapeHost, val landscapeId: String) : CompositeTask() {
    private lateinit var loadTask: LandscapeLoadTask

    init {
        name = "OpenLandscapeTask, landscapeId=$landscapeId"
    }

    val landscape: Landscape
        get() = loadTask.landscape

    override fun doInit() {
        loadTask = LandscapeLoadTaskFactory.build(host.context, landscapeId)
        add(loadTask)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isSuccess) host.landscape = loadTask.landscape
    }
}
