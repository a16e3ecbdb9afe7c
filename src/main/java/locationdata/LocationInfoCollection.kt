/*
 * Gives views of LocationLookup's infos. It also queues changed copies of them until apply() puts
 * each back into LocationLookup, replacing the info with the same id.
 */
package locationdata

import kotlinx.serialization.json.JsonObject
import location.LocationInfo
import location.LocationLookup

/**
 * The server infos of the known locations. A discarded digest is dropped from its info when the
 * collection is applied, so the next download of that location fetches it whole.
 */
object LocationInfoCollection {
    private val changed = ArrayList<LocationInfo>()

    /**
     * Wraps the infos present at the time of the call; later puts are not seen through these
     * entries.
     */
    fun all(): Map<String, Entry> = LocationLookup.getAll().mapValues { Entry(it.value) }

    fun apply() {
        for (info in changed) LocationLookup.put(info)
        changed.clear()
    }

    class Entry(info: LocationInfo) {
        val serverInfo = ServerInfo(info)
    }

    class ServerInfo(private val info: LocationInfo) {
        val id: String
            get() = info.id
        val name: String?
            get() = info.name

        fun discardDigest() {
            // A copy without "digest" is queued; an info without a digest adds nothing.
            if (info.json.containsKey("digest")) changed.add(LocationInfo(JsonObject(info.json - "digest")))
        }
    }
}
