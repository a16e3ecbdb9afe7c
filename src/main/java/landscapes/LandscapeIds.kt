/*
 * Tells choice ids from real ones, and builds a server id from its short id, the reverse of
 * LandscapeIdUtils.toShortId.
 */
package landscapes

/**
 * Landscape ids: "#random" and other ids starting with "#" stand for a choice, a landscape kept on
 * the server is its short id after SERVER_PREFIX.
 */
object LandscapeIds {
    const val SERVER_PREFIX = "http://landscape.weather-app.example/l/"

    fun isRememberable(id: String): Boolean = !id.startsWith("#")

    fun fromShortId(shortId: String): String = SERVER_PREFIX + shortId
}
