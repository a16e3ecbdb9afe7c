package app.migration

import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import services.Locator
import yo.lib.model.repository.Options
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MigrationTaskTest {
    private fun migrate(): MigrationTask {
        val task = MigrationTask()
        task.start()
        shadowOf(Looper.getMainLooper()).idle()
        return task
    }

    private fun queued() = Locator.instance.services().taskQueue().selectAll().executeAsList().map { it.widgetId + " " + it.taskName }

    @Test
    fun legacyLocationsMoveToTheQueueOnce() {
        val location = """{"server":{"id":" 2643743 "},"name":"London"}"""
        Options.write.json.put("locations", JSONObject("""{"location":[$location,{"name":"no id"}]}"""))
        Options.write.json.put("keep", 1)
        assertTrue(migrate().isSuccess)
        assertEquals(listOf("2643743 " + JSONObject(location)), queued())
        assertFalse(Options.read.json.has("locations"))
        val saved = JSONObject(File(Options.read.file.path).readText())
        assertEquals("[keep]", saved.keySet().toString())
        assertTrue(migrate().isSuccess)
        assertEquals(1, queued().size)
    }

    @Test
    fun legacyFavoritesAndRecentsMergeOnce() {
        Options.write.json.put("favoriteLocations", JSONObject("""{"2643743":{"name":"London"}}"""))
        Options.write.json.put("recentLocations", JSONObject("""{"5128581":{"name":"New York"}}"""))
        migrate()
        migrate()
        val merged = """{"2643743":{"name":"London"},"recentLocations":{"5128581":{"name":"New York"}}}"""
        val rows = Locator.instance.services().forecastProvider().get(merged).executeAsList()
        assertEquals(listOf("location"), rows.map { it.locationId })
        assertEquals("{}", JSONObject(Options.read.file.readText()).toString())
    }

    @Test
    fun nothingToMigrateFinishesAtOnce() {
        Options.write.json.put("favoriteLocations", "not an object")
        val task = MigrationTask()
        task.start()
        assertTrue(task.isSuccess)
        assertEquals(0, queued().size)
        assertEquals(0, Locator.instance.services().forecastProvider().get("{}").executeAsList().size)
    }
}
