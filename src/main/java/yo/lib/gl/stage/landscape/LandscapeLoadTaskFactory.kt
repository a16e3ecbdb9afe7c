package yo.lib.gl.stage.landscape

import android.net.Uri
import app.landscape.horses.HorseLandscape
import log.Logger
import uri.UriUtils
import store.LandscapeStore
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeLoadTask

object LandscapeLoadTaskFactory {
    init {
        HorseLandscape.register()
    }

    /**
     * @param context landscape context
     * @param landscapeId landscape id, photo landscape uri or photo landscape absolute file path like '/storage/sdcard1/Photos/my_landscape.jpeg'
     */
    @JvmStatic
    fun build(context: LandscapeStore, landscapeId: String): LandscapeLoadTask {
        // Ids with '#' are rejected, and the value is logged first.
        if (landscapeId.contains("#")) {
            Logger.setValue("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id");
        }
        var uri: Uri
        // A uri is checked before the path test, since it holds slashes too.
        if (UriUtils.isUri(landscapeId)) {
            uri = Uri.parse(landscapeId)
        } else if (landscapeId.contains("/")) {
            uri = Uri.parse("file://$landscapeId")
        } else {
            // Neither a path nor a uri, so the id names a landscape class.
            return LandscapeClassLoadTask(context, landscapeId)
        }

        return PhotoLandscapeLoadTask(context, uri)
    }
}
