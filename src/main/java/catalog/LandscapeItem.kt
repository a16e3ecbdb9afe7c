/*
 * Pairs a showcase group id with a landscape id; landscapeCode always repeats landscapeId.
 */
package catalog

/**
 * A landscape listed in a showcase group; id is the group it is listed in.
 */
data class LandscapeItem(@JvmField val id: String, @JvmField val landscapeId: String) {
    @JvmField
    val landscapeCode = landscapeId
}
