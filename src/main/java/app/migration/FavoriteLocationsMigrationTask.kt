/*
 * Moves the "favoriteLocations" and "recentLocations" objects out of the options JSON into one
 * JSON text stored under "location" through the forecast provider's transaction. doNeed runs the
 * task only when either object is present. doRun puts the favorite entries at the top level and
 * nests the recent ones under a single "recentLocations" key. doFinish then deletes both source
 * keys from writable options.
 */
package app.migration

import codec.JsonCodec
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import log.Logger
import rs.lib.json.JsonUtils
import rs.lib.mp.task.ConditionalTask
import rs.lib.mp.task.TaskEvent
import services.Locator
import yo.lib.model.repository.Options

class FavoriteLocationsMigrationTask : ConditionalTask() {
    override fun doNeed(): Boolean {
        val json = Options.read.json
        // If both keys are absent or not objects, the task is not needed and doRun is skipped.
        return JsonUtils.getObject(json, "favoriteLocations") != null || JsonUtils.getObject(json, "recentLocations") != null
    }

    override fun doRun() {
        val json = Options.read.json
        // LinkedHashMap keeps insertion order, so the favorite entries come before the nested
        // "recentLocations" entry in the encoded text.
        val entries = LinkedHashMap<String, JsonElement>()
        val favoriteLocations = JsonUtils.getObject(json, "favoriteLocations")
        if (favoriteLocations != null) {
            // The object is turned into text and parsed back into a map, so each favorite key
            // becomes a top-level key of the merged object.
            entries.putAll(JsonCodec.parseMap(JsonUtils.toText(favoriteLocations)))
        }
        val recentLocations = JsonUtils.getObject(json, "recentLocations")
        if (recentLocations != null) {
            // Recent locations are not merged flat. They sit as one map under the
            // "recentLocations" key.
            JsonCodec.putMap(entries, "recentLocations", JsonCodec.parseMap(JsonUtils.toText(recentLocations)))
        }
        val mergedJson = JsonCodec.encode(JsonObject(entries))
        val provider = Locator.instance.services().forecastProvider()
        // Stores the merged locations under the "location" key
        provider.transaction {
            // A rollback only reports an IllegalStateException; nothing here retries the insert.
            afterRollback {
                Logger.report(IllegalStateException("jsonMap transaction error, LocationManager properties were not saved."))
            }
            afterCommit {}
            provider.insert("location", mergedJson)
        }
    }

    override fun doFinish(event: TaskEvent) {
        // Modifications are enabled only around the removals, and invalidate runs before they are
        // disabled again.
        val options = Options.write
        options.enableModifications()
        // Removing both keys makes doNeed return false on later runs.
        JsonUtils.remove(options.json, "favoriteLocations")
        JsonUtils.remove(options.json, "recentLocations")
        options.invalidate()
        options.disableModifications()
    }
}
