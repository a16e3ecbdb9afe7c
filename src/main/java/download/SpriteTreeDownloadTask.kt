/*
 * A render task run as child tasks. A file task first fetches the season's zip into the cache
 * folder; on success a texture task loads the .png and a loader reads the .bin display objects
 * beside it. When everything succeeds, spriteTree is built from the texture and the loaded root
 * object.
 */
package download

import app.platform.AppContext
import app.render2.GlSurfaceRenderer
import java.io.File
import java.io.FileInputStream
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.RenderTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.TextureProviderFactory
import rs.lib.mp.task.TaskEvent
import fb.FbDob
import fb.FbDobLoader
import fb.FbDobTask
import resource.ResourceLocator
import app.sprite.SpriteTreeDownloadTask as SpriteTreeFileTask

/**
 * Downloads the sprite tree of a season (version) from url into the cache folder, unless it is
 * there already, and loads it. onLoadFinish tells that the files are on disk.
 */
class SpriteTreeDownloadTask(
    renderer: GlSurfaceRenderer,
    private val seasonId: String,
    version: Int,
    url: String,
    cacheDir: String
) : RenderTask(renderer) {
    /**
     * The texture filter handed to the texture task; it is read when the download finishes, so set
     * it before then.
     */
    var filter = 4
    val onLoadFinish = Signal<Any>()
    private val dir = File(AppContext.getContext().filesDir, cacheDir)
    /**
     * The archive's address is url, a slash, seasonId and ".zip"; seasonId "winter" makes it end
     * in "/winter.zip".
     */
    private val download = SpriteTreeFileTask(seasonId, version, "$url/$seasonId.zip", dir)
    private lateinit var textureTask: TextureLoadTask
    private lateinit var dobTask: FbDobTask

    init {
        name = "SpriteTreeDownloadTask, seasonId=$seasonId"
    }

    override fun doInit() {
        download.onFinishCallbackFun = {
            if (download.isSuccess) {
                onLoadFinish.dispatch(null)
                // The files lie in dir under the download's cacheKey, and .png and .bin are
                // appended to that base path.
                load(File(dir, download.cacheKey))
            }
        }
        add(download)
    }

    private fun load(base: File) {
        textureTask = TextureProviderFactory.createTextureProvider(renderer, FileLocator(File(base.path + ".png")))
        textureTask.filter = filter
        add(textureTask)
        dobTask = FbDobLoader.load(FileLocator(File(base.path + ".bin")), "FbDisplayObject")
        add(dobTask)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isSuccess) spriteTree = SpriteTree(textureTask.texture, dobTask.result as FbDob)
    }

    private class FileLocator(private val file: File) : ResourceLocator {
        override fun openStream() = FileInputStream(file)
    }
}
