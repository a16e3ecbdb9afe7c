/*
 * Base task that holds the context and the id; subclasses assign landscape once it is built.
 */
package yo.lib.gl.stage.landscape

import rs.lib.mp.task.BaseTask
import store.LandscapeStore
import yo.lib.mp.gl.landscape.core.Landscape

open class LandscapeLoadTask(protected val context: LandscapeStore, var landscapeId: String) : BaseTask() {
    lateinit var landscape: Landscape
}
