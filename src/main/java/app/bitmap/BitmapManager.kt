/*
 * Keeps one description per owner. Every access takes the map's lock, so callers on any thread see
 * one consistent count and listing.
 */
package app.bitmap

/**
 * The bitmaps the textures hold, by texture, for debug reports of what was not released.
 */
object BitmapManager {
    private val items = LinkedHashMap<Any, String>()

    @JvmStatic
    fun add(owner: Any, description: String) = synchronized(items) { items[owner] = description }

    @JvmStatic
    fun remove(owner: Any) = synchronized(items) { items.remove(owner) }

    @JvmStatic
    fun isEnabled(): Boolean = true

    @JvmStatic
    fun hasItems(): Boolean = synchronized(items) { items.isNotEmpty() }

    @JvmStatic
    fun getStatus(): String = synchronized(items) { "BitmapManager: ${items.size} bitmaps" }

    /**
     * Returns the descriptions in order of first add, one per line, or an empty string when
     * nothing is held.
     */
    @JvmStatic
    fun dump(): String = synchronized(items) { items.values.joinToString("\n") }
}
