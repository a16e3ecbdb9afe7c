/*
 * Converts between full and short landscape ids, and from the short id builds the urls and the
 * local folder a server landscape uses. All urls pass through ServerUrls.resolve.
 */
package landscape

import app.platform.AppContext
import landscapes.LandscapeIds
import server.ServerUrls
import java.io.File

/**
 * Ids and files of the landscapes kept on the landscape server: a landscape's id is its short id
 * after LandscapeIds.SERVER_PREFIX, its files are downloaded from under that url into a folder.
 */
object LandscapeIdUtils {
    /**
     * Turns a landscape server url into the url to ask, with the random landscapes shown before
     * (the history) as its query.
     */
    @JvmField
    val urlResolver = UrlResolver()

    class UrlResolver {
        fun resolve(url: String): String {
            val history = k9.AppContext.getInstance().landscapeRepository.randomController.history()
            // Each id in the history is shortened and joined with commas, so ids a and b give
            // "?history=a,b"; an empty history leaves "?history=" with nothing after it.
            return ServerUrls.resolve(url) + "?history=" + history.joinToString(",") { toShortId(it) }
        }
    }

    @JvmStatic
    fun isServerId(id: String): Boolean = id.startsWith(LandscapeIds.SERVER_PREFIX)

    /**
     * An id without the prefix comes back unchanged.
     */
    @JvmStatic
    fun toShortId(id: String): String = id.removePrefix(LandscapeIds.SERVER_PREFIX)

    @JvmStatic
    fun toLandscapeId(shortId: String): String = LandscapeIds.fromShortId(shortId)

    /**
     * The url of one of the landscape's files.
     */
    @JvmStatic
    fun getFilePath(shortId: String, fileName: String): String =
        ServerUrls.resolve(LandscapeIds.SERVER_PREFIX + shortId + "/" + fileName)

    /**
     * A folder named by the short id under "landscape" in the app's files directory; only the path
     * is built, and no folder is created.
     */
    @JvmStatic
    fun getLandscapeDir(shortId: String): String =
        File(AppContext.getContext().filesDir, "landscape/$shortId").absolutePath
}
