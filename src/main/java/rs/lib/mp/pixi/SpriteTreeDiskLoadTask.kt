/*
 * Loads "<path>.png" as a texture and "<path>.bin" as an FbDob tree through two child tasks, then
 * joins them into a SpriteTree stored in spriteTree. doInit cancels the task when the renderer is
 * already disposed.
 */
package rs.lib.mp.pixi

import app.device.ResourcePath
import rs.lib.mp.task.TaskEvent
import fb.FbDob
import fb.FbDobLoader
import fb.FbDobTask

class SpriteTreeDiskLoadTask(renderer: StageRenderer, private val path: String, private val filter: Int) : RenderTask(renderer) {
    private lateinit var textureLoadTask: TextureLoadTask
    private lateinit var dobTreeTask: FbDobTask

    init {
        name = "SpriteTreeDiskLoadTask(), path=$path"
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // A task cancelled in doInit never started, so nothing was loaded.
        if (!isStarted) return
        if (!isSuccess) {
            if (::textureLoadTask.isInitialized) {
                // On failure this task still owns the texture and releases it. On success the
                // SpriteTree takes the texture, and its dispose frees it.
                textureLoadTask.texture.dispose()
            }
            return
        }
        val dob = dobTreeTask.result as FbDob
        val texture = textureLoadTask.texture
        texture.name = path
        spriteTree = SpriteTree(texture, dob)
    }

    override fun doInit() {
        if (renderer.isDisposed) {
            cancel()
            return
        }
        val textureTask = TextureProviderFactory.createTextureProvider(renderer, ResourcePath("$path.png"))
        // The filter is set before the texture task is added as a child.
        textureTask.filter = filter
        add(textureTask)
        textureLoadTask = textureTask
        val dobTask = FbDobLoader.load(ResourcePath("$path.bin"), "FbDisplayObject")
        add(dobTask)
        dobTreeTask = dobTask
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }
}
