/*
 * A landscape whose view is built on init from its info's id and the manifest's default view. The
 * companion names the photo and mask files and cuts short ids out of paths, so a/b/c/ gives c.
 */
package yo.lib.gl.stage.landscape.photo

import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo

/**
 * A landscape made of a photo: a folder with the landscape's manifest, photo.jpg and, when the
 * sky has been told apart from the land, mask.png; or a photo alone, given by its uri.
 */
class PhotoLandscape : Landscape() {
    /**
     * False while no info is set.
     */
    fun isManifestLoaded(): Boolean = info?.hasManifest == true

    override fun doInit() {
        val info = requireInfo()
        view = PhotoLandscapeView(this, LandscapeViewInfo(info.id, info.manifest.defaultView))
    }

    companion object {
        const val PHOTO_FILE_NAME = "photo.jpg"
        const val MASK_FILE_NAME = "mask.png"

        /**
         * The short id of a landscape in a url or a path: its last segment.
         */
        @JvmStatic
        fun parseShortId(url: String): String = url.trimEnd('/').substringAfterLast('/')
    }
}
