/*
 * Copies each entry of the "locations/location" array in the options JSON into the task queue,
 * keyed by a normalized server id, all inside one transaction. After that, it posts the removal of
 * "locations" from options and done() to the thread controller. The task therefore finishes
 * asynchronously, after doRun returns.
 */
package app.migration

import location.LocationIds
import location.LocationRepository
import core.Clock
import rs.lib.json.JsonUtils
import services.Locator
import tasks.BaseMigrationTask
import yo.lib.model.repository.Options

class LocationsMigrationTask(locationRepository: LocationRepository) : BaseMigrationTask<Any>() {
    override fun doNeed(): Boolean {
        // True only when an array exists at the slash path "locations/location".
        return JsonUtils.getArray(Options.read.json, "locations/location") != null
    }

    override fun doRun() {
        collectLocations()
        // The options cleanup and done() run later on the thread controller, not inside doRun.
        Clock.getThreadController().post {
            val options = Options.write
            options.enableModifications()
            JsonUtils.remove(options.json, "locations")
            options.invalidate()
            options.disableModifications()
            done()
        }
    }

    private fun collectLocations() {
        // doNeed has already checked this array. checkNotNull throws IllegalStateException if it
        // has disappeared since.
        val json = checkNotNull(JsonUtils.getArray(Options.read.json, "locations/location"))
        val entries = ArrayList<LocationRepository.Entry>()
        for (i in 0 until json.length()) {
            val obj = json.getJSONObject(i)
            val serverId = JsonUtils.getString(JsonUtils.getObject(obj, "server", false), "id")
            // Entries whose server id does not normalize are dropped. Each kept entry stores the
            // full location object as text.
            val id = LocationIds.normalize(serverId)
            if (id != null) {
                entries.add(LocationRepository.Entry(id, JsonUtils.toText(obj)))
            }
        }
        val taskQueue = Locator.instance.services().taskQueue()
        // All collected entries are inserted in a single transaction.
        taskQueue.transaction {
            for (entry in entries) {
                taskQueue.insert(entry.id(), entry.json())
            }
        }
    }
}
