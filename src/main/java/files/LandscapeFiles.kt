/*
 * Gives a landscape's download path and folder by passing its short id on to LandscapeIdUtils.
 */
package files

import landscape.LandscapeIdUtils

object LandscapeFiles {
    @JvmStatic
    fun downloadUri(shortId: String, fileName: String): String = LandscapeIdUtils.getFilePath(shortId, fileName)

    @JvmStatic
    fun dir(shortId: String): String = LandscapeIdUtils.getLandscapeDir(shortId)
}
