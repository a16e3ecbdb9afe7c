/*
 * Reads and parses the manifest file in the folder that the uri's path names, keeping it in
 * result.
 */
package yo.lib.gl.stage.landscape

import android.net.Uri
import json.JsonUtils
import kotlinx.serialization.json.Json
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import java.io.File

/**
 * Reads the manifest of the landscape in a folder.
 */
class LandscapeManifestDiskLoadTask(private val dir: Uri) : Task() {
    var result: LandscapeManifest? = null
        private set

    init {
        name = "LandscapeManifestDiskLoadTask, dir=$dir"
    }

    override fun doStart() {
        // A uri without a path throws here, outside the try, instead of finishing with an error.
        val file = File(checkNotNull(dir.path), LandscapeManifest.FILE_NAME)
        try {
            result = LandscapeManifest.fromJson(JsonUtils.asObject(Json.parseToJsonElement(file.readText())))
        } catch (e: Exception) {
            // Any read or parse failure leaves result null and finishes with an error naming the
            // file.
            errorFinish(RsError("manifestLoadError", "$file: $e"))
            return
        }
        done()
    }
}
