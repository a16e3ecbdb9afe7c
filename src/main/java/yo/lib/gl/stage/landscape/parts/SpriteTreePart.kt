/*
 * Shows content built by a subclass from a sprite tree file while the part is attached and
 * doNeedContent is true. updateContent compares doNeedContent with the last recorded request and
 * either removes the content or requests it. The first request starts a disk load, and the finish
 * listener adds content only if the part is still attached and still needs it. A failed load
 * leaves the part empty, because the same task is kept and never restarted. Disposal cancels a
 * load that is still running.
 */
package yo.lib.gl.stage.landscape.parts

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RenderTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.Texture
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Shows content created from a sprite tree, loaded from [filePath], while the part needs it.
 */
abstract class SpriteTreePart constructor(private val filePath: String, name: String?, tag: String?) : LandscapePart(name, tag) {
    @JvmField
    protected var content: DisplayObjectContainer? = null

    private lateinit var _preloadTask: RenderTask
    private var isContentRequested: Boolean = false
    @JvmField
    var scale: Float = 1.toFloat()
    /**
     * Attachment and need can change while loading, so both are checked again before adding
     * content.
     */
    private val onPreloadFinish = object : Task.OnFinishListener {
        override fun onFinish(event: TaskEvent) {
            val task = _preloadTask
            if (task.isCancelled) {
                // disposed?
                return
            }
            // A failed load leaves the part without content.
            if (task.error != null) return
            if (!isAttached) return
            if (!doNeedContent()) return
            addContent()
        }
    }

    protected val spriteTree: SpriteTree
        get() = checkNotNull(_preloadTask.spriteTree)

    protected abstract fun doCreateContent(spriteTree: SpriteTree): DisplayObjectContainer?

    protected abstract fun doNeedContent(): Boolean

    /**
     * Override to implement part specific behavior.
     */
    protected open fun doAfterAddContent() {}

    /**
     * Override to implement part specific behavior.
     */
    protected open fun doBeforeRemoveContent() {}

    /**
     * For example, if need flips from false to true, content is requested; if it stays true,
     * nothing happens.
     */
    protected fun updateContent() {
        val isRequestedNow = doNeedContent()

        if (isContentRequested == isRequestedNow) return

        isContentRequested = isRequestedNow
        if (!isRequestedNow) {
            removeContent()

            return
        }

        requestContent()

    }

    private fun requestContent() {
        if (!this::_preloadTask.isInitialized) {
            preload()

            return
        }
        val task = _preloadTask

        // While loading, the finish listener adds the content later.
        if (task.isRunning) return

        if (task.error != null) {
            return
        }

        addContent()

    }

    /**
     * Preloads sprite tree resource
     */
    private fun preload() {
        if (this::_preloadTask.isInitialized) return

        val filePath = filePath
        val task = SpriteTreeDiskLoadTask(renderer, filePath, Texture.FILTER_TRILINEAR)
        task.onFinishCallback = onPreloadFinish

        _preloadTask = task
        task.start()

    }


    private fun addContent() {
        // A second add without a removal in between fails here; the isContentRequested guard keeps
        // adding to once per request.
        require(content == null)

        val task = _preloadTask
        val spriteTree = checkNotNull(task.spriteTree)
        require(doNeedContent())

        val content: DisplayObjectContainer? = doCreateContent(spriteTree)
        this.content = content
        // doCreateContent must return a container whenever content is needed, or this throws after
        // the field has already been set.
        require(content != null)

        container.addChild(content)


        doAfterAddContent()

    }

    override fun doAttach() {
        updateContent()

    }

    override fun doDetach() {
        // Clearing the flag lets the next attach request the content again.
        if (isContentRequested) {
            isContentRequested = false
            removeContent()
        }

    }

    override fun doDispose() {
        if (!this::_preloadTask.isInitialized) return
        val task = _preloadTask
        if (task.isRunning) {
            task.cancel()
        }
        task.dispose()
    }

    private fun removeContent() {
        val clip: DisplayObject? = content
        if (clip == null) return

        doBeforeRemoveContent()

        // Content is expected to still have a parent when it is removed.
        val parent = checkNotNull(clip.parent)
        parent.removeChild(clip)
        content = null

    }

}
