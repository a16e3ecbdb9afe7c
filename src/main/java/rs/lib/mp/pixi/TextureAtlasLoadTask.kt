/*
 * Loads a texture atlas as a composite task with two children run under mainTask: the texture
 * image and the binary FbTextureAtlas description. Sources come either from a path, with ".png"
 * and ".bin" appended and an optional DPI folder, or from two resource locators. When mainTask
 * finishes without error or cancel, a glTask is added, and a block posted to the renderer's thread
 * controller builds the TextureAtlas and then completes glTask. requestAtlas can also build the
 * atlas directly once both children have succeeded. Dispose frees the atlas after a success, or
 * otherwise cancels unfinished children and disposes the texture.
 */
package rs.lib.mp.pixi

import core.DpiIds
import core.Log
import fb.FbDobLoader
import fb.FbDobTask
import fb.FbTextureAtlas
import resource.ResourceLocator
import app.device.ResourcePath
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ParallelTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

class TextureAtlasLoadTask : CompositeTask {
    private var filter = Texture.FILTER_NEAREST
    var dpiId = -1
    /**
     * Copied onto the loaded texture in createAtlas.
     */
    var hackScale = 1.0F
    /**
     * Passed to the texture provider through setExtraHeight.
     */
    var extraHeight = -1
    private var extension = "png"

    var path: String? = null
        private set
    private var pngPath: String? = null

    private lateinit var mainTask: CompositeTask
    /**
     * The property's getter would otherwise clash on the JVM with the explicit getAtlas() below.
     * Reading it before assignment throws.
     */
    @get:JvmName("requireAtlas")
    lateinit var atlas: TextureAtlas
        private set

    val textureAtlas: TextureAtlas
        get() = atlas

    fun getAtlas(): TextureAtlas = atlas
    private lateinit var baseTextureTask: TextureLoadTask
    private lateinit var binLoadTask: FbDobTask
    private val renderer: StageRenderer
    private var pngResourceLocator: ResourceLocator? = null
    private var binResourceLocator: ResourceLocator? = null

    constructor(renderer: StageRenderer, path: String, filter: Int): super() {
        this.renderer = renderer
        setName("TextureAtlasLoadTask, path=$path")
        this.filter = filter
        setPath(path)
    }

    constructor(renderer: StageRenderer, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator, filter: Int): super() {
        this.renderer = renderer
        this.pngResourceLocator = pngResourceLocator
        this.binResourceLocator = binResourceLocator
        this.filter = filter
    }

    interface OnReadyCallback {
        fun onReady(atlas: TextureAtlas?)
    }

    fun requestAtlas(callback: OnReadyCallback) {
        notifyReady(callback)
    }

    /**
     * Before success, the atlas is built here on the caller's thread, but only if both child loads
     * succeeded. Otherwise the callback gets null.
     */
    private fun notifyReady(callback: OnReadyCallback) {
        if (isSuccess) {
            callback.onReady(atlas)
            return
        }
        if (!binLoadTask.isSuccess) {
            callback.onReady(null)
            return
        }
        if (!baseTextureTask.isSuccess) {
            callback.onReady(null)
            return
        }
        val fbAtlas = binLoadTask.result as FbTextureAtlas
        atlas = createAtlas(fbAtlas)
        remove(binLoadTask)
        callback.onReady(atlas)
    }

    private fun createAtlas(fbAtlas: FbTextureAtlas): TextureAtlas {
        val texture = baseTextureTask.texture
        texture.dpiId = dpiId
        texture.hackScale = hackScale
        // This is null when the locator constructor was used.
        texture.name = path
        return TextureAtlas(texture, fbAtlas)
    }

    /**
     * The base texture is disposed even when loading never finished; after a success the atlas
     * disposes it.
     */
    override fun doDispose() {
        if (isSuccess) {
            atlas.dispose()
        }
        if (!isSuccess && ::baseTextureTask.isInitialized) {
            if (!baseTextureTask.isFinished) {
                baseTextureTask.cancel()
            }
            baseTextureTask.texture.dispose()
        }
        if (::binLoadTask.isInitialized && !binLoadTask.isFinished) {
            binLoadTask.cancel()
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (PixiDebug.enabled) {
            Log.d("TextureAtlasLoadTask.doFinish(), path=$path, name=${getName()}")
        }
    }

    /**
     * With neither a path nor a locator, no child tasks are created.
     */
    override fun doInit() {
        pngPath = null
        var path = this.path
        val pngLocator = pngResourceLocator
        if ((path == null) && (pngResourceLocator == null)) {
            return
        }
        if (renderer.isDisposed) {
            cancel()
            return
        }
        mainTask = CompositeTask()
        mainTask.setName("TextureAtlasLoadTask.mainTask")

        // The DPI folder is inserted right before the file name
        if (dpiId != -1) {
            var folder: String? = null
            if (path == null) {
                throw IllegalStateException("Required value was null.")
            }
            val j = path.lastIndexOf("/")
            if (j != -1) {
                folder = path.substring(0, j)
                path = path.substring(j + 1)
            }
            path = DpiIds.names()[dpiId] + "/" + path
            if (folder != null) {
                path = "$folder/$path"
            }
        }
        if (path != null) {
            // extension is always "png" here, so a path always yields a png load task.
            if ("png" == extension) {
                pngPath = "$path.png"
            }

            pngPath?.let { pngPath ->
                val provider = TextureProviderFactory.createTextureProvider(renderer, ResourcePath(pngPath))
                provider.setFilter(filter)
                provider.setExtraHeight(extraHeight)
                baseTextureTask = provider
                mainTask.add(provider)
            }

            val binPath = "$path.bin"
            val binTask = FbDobLoader.load(ResourcePath(binPath), "FbTextureAtlas")
            mainTask.add(binTask)
            binLoadTask = binTask
        }
        else {
            if (pngLocator != null) {
                setName("TextureAtlasLoadTask, pngResourceId=$pngLocator")
                val provider = TextureProviderFactory.createTextureProvider(renderer, pngLocator)
                provider.setFilter(filter)
                provider.setExtraHeight(extraHeight)
                baseTextureTask = provider
                mainTask.add(provider)
                val binLocator = binResourceLocator ?: throw IllegalStateException("Required value was null.")
                val binTask = FbDobLoader.load(binLocator, "FbTextureAtlas")
                mainTask.add(binTask)
                binLoadTask = binTask
            }
        }
        // The callback is attached before mainTask joins this task, so it is in place before
        // mainTask can run.
        mainTask.onFinishCallback = mainTaskFinishCallback
        add(mainTask)
    }

    private val mainTaskFinishCallback = object : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            // On cancel or error, no glTask is added and no atlas is built.
            if (mainTask.isCancelled) {
                return
            }
            val error = mainTask.error
            if (error != null) {
                val builder = StringBuilder().append("TextureAtlasLoadTask error=")
                Log.d(builder.append(mainTask.error).append(", path=").append(path).toString())
                return
            }
            val glTask = ParallelTask()
            glTask.setName("TextureAtlasLoadTask, glTask")
            add(glTask)
            // The atlas is built on the renderer's thread. By the time the block runs, this task
            // may have been cancelled or disposed, hence the checks.
            renderer.threadController.post {
                if (isCancelled) {
                    return@post
                }
                if (isDisposed()) {
                    return@post
                }
                val fbAtlas = binLoadTask.result as FbTextureAtlas
                atlas = createAtlas(fbAtlas)
                // The binary description is no longer needed once the atlas holds its frames.
                mainTask.remove(binLoadTask)
                glTask.done()
            }
        }
    }

    companion object

    /**
     * Also renames the task so logs show the new path.
     */
    fun setPath(value: String) {
        path = value
        setName("TextureAtlasLoadTask, path=$value")
    }
}
