/*
 * Exercises MigrationTask under Robolectric against legacy data placed in Options.write.json or in
 * a "locations" shared-preferences file. Each test reads the results back from the task queue, the
 * forecast provider rows, the in-memory options and the options file on disk. Most tests run
 * migrate() twice to show that a second run adds nothing and undoes nothing.
 */
package app.migration

import android.content.Context
import android.os.Looper
import app.prefs.Preferences
import location.LocationLookup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import services.Locator
import yo.lib.model.repository.Options
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MigrationTaskTest {
    /**
     * Starts the task and then drains the main looper, so any work the task posted there finishes
     * before the caller reads isSuccess.
     */
    private fun migrate(): MigrationTask {
        val task = MigrationTask()
        task.start()
        shadowOf(Looper.getMainLooper()).idle()
        return task
    }

    /**
     * Renders each queued row as "widgetId taskName", so one list comparison checks both fields of
     * every row.
     */
    private fun queued() = Locator.instance.services().taskQueue().selectAll().executeAsList().map { it.widgetId + " " + it.taskName }

    @Test
    fun legacyLocationsMoveToTheQueueOnce() {
        // The server id is padded with spaces, and the second location has no server id, so it
        // tests both trimming and skipping.
        val location = """{"server":{"id":" 2643743 "},"name":"London"}"""
        Options.write.json.put("locations", JSONObject("""{"location":[$location,{"name":"no id"}]}"""))
        Options.write.json.put("keep", 1)
        assertTrue(migrate().isSuccess)
        // Exactly one row is queued: its widget id is the trimmed "2643743" and its task name is
        // the whole location object as text. The entry without an id is dropped.
        assertEquals(listOf("2643743 " + JSONObject(location)), queued())
        assertFalse(Options.read.json.has("locations"))
        // Parses the file on disk rather than the in-memory json, so this checks what was actually
        // saved. Only the unrelated "keep" key survives.
        val saved = JSONObject(File(Options.read.file.path).readText())
        assertEquals("[keep]", saved.keySet().toString())
        // A second run still succeeds but queues nothing new, so the count stays at 1.
        assertTrue(migrate().isSuccess)
        assertEquals(1, queued().size)
    }

    @Test
    fun legacyFavoritesAndRecentsMergeOnce() {
        Options.write.json.put("favoriteLocations", JSONObject("""{"2643743":{"name":"London"}}"""))
        Options.write.json.put("recentLocations", JSONObject("""{"5128581":{"name":"New York"}}"""))
        migrate()
        migrate()
        // Favorite entries sit at the top level and the recents are nested under
        // "recentLocations". A single row with locationId "location" after two runs shows the
        // merge was not repeated.
        val merged = """{"2643743":{"name":"London"},"recentLocations":{"5128581":{"name":"New York"}}}"""
        val rows = Locator.instance.services().forecastProvider().get(merged).executeAsList()
        assertEquals(listOf("location"), rows.map { it.locationId })
        // Both legacy keys are gone from the saved options, leaving an empty object.
        assertEquals("{}", JSONObject(Options.read.file.readText()).toString())
    }

    @Test
    fun aerisStationIdsAreFixedOnce() {
        val app = RuntimeEnvironment.getApplication()
        val store = app.getSharedPreferences("locations", Context.MODE_PRIVATE).edit()
        // Two stations come from provider "aeris" and one from "other"; only the aeris ones are
        // candidates for rewriting.
        for ((id, station) in listOf("1" to "pws:KNYC1", "2" to "MID_7", "3" to "abc")) {
            val provider = if (id == "3") "other" else "aeris"
            store.putString(id, """{"id":"$id","current":"$provider","station":{"id":"$station","name":"s$id"}}""")
        }
        store.commit()
        // Loads the stored locations into LocationLookup before the task runs, so the task sees
        // them.
        LocationLookup.load(app)
        migrate()
        assertTrue(Preferences.getBoolean("fix_aeris_station_prefixes_migrated_2", false))
        // The flag is now set, so the second run is expected to leave this in-memory change
        // unsaved. Reloading from preferences afterwards brings back the value written by the
        // first run.
        LocationLookup.find("1")!!.station!!.id = "pws:again"
        migrate()
        LocationLookup.load(app)
        // "pws:KNYC1" becomes "PWS_KNYC1", "MID_7" is already in that form and stays, and "abc"
        // from the other provider is untouched.
        assertEquals(listOf("PWS_KNYC1", "MID_7", "abc"), listOf("1", "2", "3").map { LocationLookup.find(it)!!.station!!.id })
        // Only the station id is rewritten; the station's other fields, such as its name, are
        // kept.
        assertEquals("s1", LocationLookup.find("1")!!.station!!.name)
    }

    @Test
    fun nothingToMigrateFinishesAtOnce() {
        // A favoriteLocations value that is not an object gives nothing to migrate.
        Options.write.json.put("favoriteLocations", "not an object")
        val task = MigrationTask()
        task.start()
        // The looper is never idled here, so success has to be reported straight from start().
        assertTrue(task.isSuccess)
        assertEquals(0, queued().size)
        assertEquals(0, Locator.instance.services().forecastProvider().get("{}").executeAsList().size)
    }
}
