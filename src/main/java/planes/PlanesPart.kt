package planes

import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.Task
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Parked planes, each a [PlanePart] child built from the planes sprite tree at path.
 */
class PlanesPart(private val path: String) : LandscapePart("planes") {
    private var loadTask: SpriteTreeDiskLoadTask? = null

    fun getSpriteTree(): SpriteTree? = loadTask?.spriteTree

    override fun doCreatePreloadTask(): Task {
        val task = SpriteTreeDiskLoadTask(renderer, path, 4)
        loadTask = task
        return task
    }

    override fun doDispose() {
        loadTask?.dispose()
    }
}
