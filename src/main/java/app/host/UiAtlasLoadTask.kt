/*
 * The atlas task is a child of this composite, so it runs with it. After success, atlas returns
 * the texture atlas until detachAtlas is called, and null from then on.
 */
package app.host

import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.CompositeTask

/**
 * Loads the UI atlas ("ui/ui" in the assets) beside any other UI resources added to it. Once the
 * atlas is detached, its new owner disposes it.
 */
class UiAtlasLoadTask(renderer: StageRenderer) : CompositeTask() {
    private val atlasTask = TextureAtlasLoadTask(renderer, "ui/ui", 2)
    private var detached = false

    init {
        add(atlasTask)
    }

    val atlas: TextureAtlas?
        get() = if (atlasTask.isSuccess && !detached) atlasTask.atlas else null

    fun detachAtlas() {
        detached = true
    }

    /**
     * An atlas handed off through detachAtlas is left for its taker, so read atlas before
     * detaching.
     */
    override fun doDispose() {
        if (!detached) atlasTask.dispose()
    }
}
