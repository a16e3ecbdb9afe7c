package paths

import yo.lib.model.server.AppdataServer

object PathResolver {
    /**
     * The server path of a landscape's resources: a landscape id written as a url gives its path
     * after the host, any other id is a folder under the landscape root.
     */
    @JvmStatic
    fun convertLandscapeUrl(landscapeId: String): String {
        val hostStart = landscapeId.indexOf("://")
        if (hostStart == -1) return landscapeId
        val pathStart = landscapeId.indexOf('/', hostStart + 3)
        return if (pathStart == -1) "" else landscapeId.substring(pathStart + 1)
    }
}
