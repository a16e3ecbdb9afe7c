/*
 * Loads a photo landscape from a uri. A file uri naming a folder has its info synced before the
 * landscape is made, while any other uri gets an empty manifest and the landscape at once. Either
 * way, the landscape's preload task joins this composite.
 */
package yo.lib.gl.stage.landscape.photo

import android.net.Uri
import java.io.File
import kotlinx.serialization.json.JsonObject
import store.LandscapeStore
import yo.lib.gl.stage.landscape.LandscapeLoadTask
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import yo.lib.mp.gl.landscape.model.LandscapeViewManifest

/**
 * Loads a photo landscape: the manifest of a landscape folder, or none for a photo file or a photo
 * given by another uri; then the landscape with its photo.
 */
class PhotoLandscapeLoadTask(context: LandscapeStore, private val uri: Uri) : LandscapeLoadTask(context, uri.toString()) {
    init {
        name = "PhotoLandscapeLoadTask, uri=$uri"
    }

    override fun doInit() {
        super.doInit()
        val isFolder = uri.scheme == "file" && File(checkNotNull(uri.path)).isDirectory
        // A folder is known by its path, and anything else by the full uri string.
        val info = LandscapeInfo(if (isFolder) checkNotNull(uri.path) else uri.toString())
        if (!isFolder) {
            info.manifest = LandscapeManifest(null, LandscapeViewManifest(JsonObject(emptyMap())))
            createLandscape(info)
            return
        }
        val syncTask = info.syncToMainInfo()
        // A failed sync creates no landscape.
        syncTask.onFinishSignal.add { if (syncTask.isSuccess) createLandscape(info) }
        add(syncTask)
    }

    private fun createLandscape(info: LandscapeInfo) {
        val photoLandscape = PhotoLandscape()
        photoLandscape.init(context, info)
        landscape = photoLandscape
        add(photoLandscape.createPreloadTask())
    }
}
