/*
 * Task holding an optional SpriteTree for a renderer; disposing the task disposes the tree and
 * clears the reference.
 */
package rs.lib.mp.pixi

import rs.lib.mp.task.Task

open class RenderTask(@JvmField protected var renderer: StageRenderer) : Task() {
    @JvmField
    var spriteTree: SpriteTree? = null

    protected override fun doDispose() {
        if (spriteTree != null) {
            spriteTree!!.dispose()
        }
        spriteTree = null
        super.doDispose()
    }
}
