/*
 * Loads the shared sky, weather, wave and landscape textures as one TaskGroup. Each subtask is
 * kept in its own field so other code can read the results. loadTextures must run before those
 * fields are read, and the caller is the one that runs the returned group. dispose frees the
 * textures and their tasks only when the group finished successfully, and then allows another
 * load.
 */
package yo.lib.mp.gl.core

import rs.lib.mp.pixi.RenderTask
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.TextureProviderFactory
import rs.lib.mp.task.TaskGroup

class CoreTexturesRepo {
    /**
     * Null means no load is active. It blocks a second loadTextures call while set.
     */
    private var loadTask: TaskGroup? = null
    lateinit var skyAtlasTask: TextureAtlasLoadTask
    lateinit var overcastTextureTask: TextureLoadTask
    lateinit var starTextureTask: TextureLoadTask
    lateinit var rainTextureTask: TextureLoadTask
    lateinit var snowTextureTask: TextureLoadTask
    lateinit var rainbowTextureTask: TextureLoadTask
    lateinit var landscapeShareTask: RenderTask
    lateinit var waveTextureTask: TextureLoadTask
    lateinit var aircraftsTask: RenderTask

    fun loadTextures(renderer: StageRenderer): TaskGroup {
        // Only one load at a time: calling again throws until dispose clears loadTask.
        if (loadTask != null) throw IllegalStateException("loadTask is not null")

        val task = TaskGroup()
        task.name = "YCoreTextureRepo"
        // Sky resources resolve under this folder, for example "landscape/sky/sky" for the atlas.
        val path = "landscape/sky"
        skyAtlasTask = TextureAtlasLoadTask(renderer, path + "/sky", Texture.FILTER_TRILINEAR)
        task.add(skyAtlasTask)

        landscapeShareTask = SpriteTreeDiskLoadTask(renderer, "landscape/share" + "/landscape_share", Texture.FILTER_TRILINEAR)
        task.add(landscapeShareTask)

        aircraftsTask = SpriteTreeDiskLoadTask(renderer, "landscape/share" + "/aircrafts", Texture.FILTER_TRILINEAR)
        task.add(aircraftsTask)

        val texTask = TextureProviderFactory.createTextureProviderFromPath(renderer, path + "/oc1.png")
        // The flags are combined with a bitwise or, so the overcast texture both tiles and filters
        // bilinearly.
        texTask.filter = Texture.FILTER_REPEAT or Texture.FILTER_BILINEAR
        task.add(texTask)
        overcastTextureTask = texTask

        val starTask = TextureProviderFactory.createTextureProviderFromPath(renderer, path + "/star.png")
        starTask.filter = Texture.FILTER_BILINEAR
        task.add(starTask)
        starTextureTask = starTask

        // Unlike the other single textures, the wave texture comes from the shared landscape
        // folder, not the sky folder.
        waveTextureTask = TextureProviderFactory.createTextureProviderFromPath(
            renderer,
            "landscape/share" + "/wave.png"
        )
        waveTextureTask.filter = Texture.FILTER_TRILINEAR
        task.add(waveTextureTask)

        val rainTask = TextureProviderFactory.createTextureProviderFromPath(renderer, path + "/rain.png")
        rainTask.filter = Texture.FILTER_BILINEAR
        task.add(rainTask)
        rainTextureTask = rainTask

        val snowTask = TextureProviderFactory.createTextureProviderFromPath(renderer, path + "/snow.png")
        snowTask.filter = Texture.FILTER_BILINEAR
        task.add(snowTask)
        snowTextureTask = snowTask

        val rainbowTask =
            TextureProviderFactory.createTextureProviderFromPath(renderer, path + "/rainbow_gradient.png")
        rainbowTask.filter = Texture.FILTER_TRILINEAR
        task.add(rainbowTask)
        rainbowTextureTask = rainbowTask

        // Set only after every task is added, so dispose sees either no load or the complete
        // group.
        loadTask = task

        return task
    }

    fun dispose() {
        // Resources are only released after a successful load
        val task = loadTask
        // If the group failed or has not finished, nothing is freed and loadTask stays set, so
        // loadTextures keeps throwing.
        if (task == null || !task.isSuccess) return
        skyAtlasTask.dispose()
        // Single-texture tasks have both their texture and their task disposed. The atlas and
        // sprite-tree tasks get only the task dispose.
        overcastTextureTask.texture.dispose()
        overcastTextureTask.dispose()
        starTextureTask.texture.dispose()
        starTextureTask.dispose()
        waveTextureTask.texture.dispose()
        waveTextureTask.dispose()
        rainTextureTask.texture.dispose()
        rainTextureTask.dispose()
        snowTextureTask.texture.dispose()
        snowTextureTask.dispose()
        landscapeShareTask.dispose()
        aircraftsTask.dispose()
        rainbowTextureTask.texture.dispose()
        rainbowTextureTask.dispose()
        // Disposes the group itself after its subtasks have been cleaned up.
        loadTask?.dispose()
        // Clearing this allows a new load and makes a repeated dispose return early.
        loadTask = null
    }
}
