package rs.lib.mp.pixi

import rs.lib.mp.task.Task

open class RenderTask(@JvmField protected var renderer: StageRenderer) : Task() {
    @JvmField
    var resource: SpriteTree? = null
    val spriteTree: SpriteTree?
        get() = resource
    val result: SpriteTree?
        get() = resource
    val dobTree: SpriteTree?
        get() = resource

    /**
     * Clearing the reference keeps a repeated doDispose from disposing the resource twice.
     */
    protected override fun doDispose() {
        if (resource != null) {
            resource!!.dispose()
        }
        resource = null
        super.doDispose()
    }
}
