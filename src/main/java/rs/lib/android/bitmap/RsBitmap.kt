/*
 * liveCount and keys() both read one insertion-ordered set, and keys() joins its entries with
 * commas.
 */
package rs.lib.android.bitmap

/**
 * Counts the native pixel buffers still held; nothing in the app allocates one on the JVM.
 */
object RsBitmap {
    private val keys = LinkedHashSet<String>()

    val liveCount: Long
        get() = keys.size.toLong()

    fun keys(): String = keys.joinToString(", ")
}
