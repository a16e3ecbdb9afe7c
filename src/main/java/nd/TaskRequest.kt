/*
 * Latitude and longitude start as NaN and are used only when id is null; language and clientItemId
 * go into the URL only when set.
 */
package nd

/**
 * What a location-info download asks for: a location id, or the location nearest to a position.
 */
class TaskRequest(@JvmField val id: String?) {
    var language: String? = null
    var clientItemId: String? = null
    var source: String? = null
    var tag: String? = null
    var latitude = Double.NaN
    var longitude = Double.NaN

    override fun toString(): String = "id=$id, lat=$latitude, lon=$longitude, source=$source, tag=$tag"
}
