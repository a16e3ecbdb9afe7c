/*
 * Holds every known LocationInfo by id in memory and mirrors it into the "locations" preferences,
 * one JSON text per info. load() must run before any write is kept: until then put() only changes
 * memory and flush() does nothing. locations and getAll() both expose the live map itself.
 */
package location

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.event.Signal

/**
 * The infos of the locations the app knows, kept between runs. Used on the main thread.
 */
object LocationLookup {
    private val infos = LinkedHashMap<String, LocationInfo>()

    @JvmField
    val locations: Map<String, LocationInfo> = infos
    private var store: SharedPreferences? = null

    /**
     * Told of each info that is put.
     */
    @JvmField
    val onChange = Signal<LocationInfo>()

    @JvmStatic
    fun load(context: Context) {
        val store = context.getSharedPreferences("locations", Context.MODE_PRIVATE)
        this.store = store
        infos.clear()
        // The info's own id decides its entry, not the preference key. Every value must be the
        // text of a JSON object, or loading throws.
        for (text in store.all.values) {
            val info = LocationInfo(Json.parseToJsonElement(text as String).jsonObject)
            infos[info.id] = info
        }
    }

    @JvmStatic
    fun find(id: String): LocationInfo? = infos[id]

    @JvmStatic
    fun get(id: String): LocationInfo? = find(id)

    @JvmStatic
    fun byId(id: String?): LocationInfo? = id?.let { find(it) }

    /**
     * The location of a place by its geo id, which is the location's id.
     */
    @JvmStatic
    fun byGeoId(geoId: String): LocationInfo? = find(geoId)

    @JvmStatic
    fun getAll(): Map<String, LocationInfo> = infos

    @JvmStatic
    fun put(info: LocationInfo) {
        infos[info.id] = info
        // Replaces any info with the same id. The write is asynchronous, and the signal goes out
        // after the write is queued.
        store?.edit()?.putString(info.id, info.toJson().toString())?.apply()
        onChange.dispatch(info)
    }

    /**
     * Writes the infos marked dirty at once, and clears their marks.
     */
    @JvmStatic
    fun flush() {
        val editor = store?.edit() ?: return
        for (info in infos.values) {
            if (info.persistence.isDirty) {
                editor.putString(info.id, info.toJson().toString())
                info.persistence.isDirty = false
            }
        }
        // commit() writes synchronously, even when no info was dirty.
        editor.commit()
    }
}
