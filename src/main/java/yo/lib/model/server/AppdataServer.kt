/*
 * Builds the string paths and URLs that point at app data, both on the server and in local
 * storage. Landscape paths are made by joining the constants with "/", and native landscape paths
 * are handed to PathResolver.
 */
package yo.lib.model.server

import paths.PathResolver

object AppdataServer {
    const val WATER_DIR_NAME = "water"
    const val WATER_NORMAL_NAME = "normal"
    const val WATER_ICE_NAME = "ice"
    const val WATER_ANIMATION_NAME = "anim"

    const val WATER_OCEAN_SOUND_PACK_NAME = "ocean_sound_pack"

    const val SERVER_URL = "http://appdata.example"
    const val FLAG_256_PATH = "flag/256"
    const val LANDSCAPE_DIR_NAME = "landscape"
    const val LOCAL_DIR_NAME = "appdata"
    /**
     * Evaluates to "appdata/landscape".
     */
    const val LOCAL_LANDSCAPE_ROOT_PATH = "$LOCAL_DIR_NAME/$LANDSCAPE_DIR_NAME"
    const val LANDSCAPE_ROOT_URL = SERVER_URL + "/$LANDSCAPE_DIR_NAME"

    /**
     * Formats local path based on file name and basket id
     */
    @JvmStatic
    fun formatLocalPath(dir: String, fileName: String, basket: Int): String {
        // The basket number is appended after an underscore, so formatLocalPath("dir", "sky", 3)
        // gives "dir/sky_3".
        return "$dir/${fileName}_$basket"
    }

    @JvmStatic
    fun buildRelativePathForLandscapeResource(resourcePath: String): String {
        return "$LANDSCAPE_DIR_NAME/$resourcePath"
    }

    @JvmStatic
    fun resolveNativeLandscapePath(resourcePath: String?): String {
        // A null resourcePath throws NullPointerException here instead of reaching PathResolver.
        return PathResolver.convertLandscapeUrl(resourcePath!!)
    }
}
