/*
 * Exercises each table of AppDatabase on a Robolectric application: the event log, session
 * tracker, forecast and location providers, task queue and widget store. Each test inserts rows
 * through the generated queries and reads them back with selectAll or a keyed get. It then checks
 * column values, deletions, and that rows survive closing and reopening the database.
 */
package rf

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private var db = AppDatabase(RuntimeEnvironment.getApplication())

    @After
    fun close() = db.close()

    @Test
    fun logsInsertSelectAndDeleteAll() {
        db.eventLog.insert(5, "start", 1, 2, 3, "x")
        db.sessionTracker.insert(7, 60, "2643743", "current")
        val event = db.eventLog.selectAll().executeAsOne()
        // The numeric columns come back as Long, so the expected list uses Long literals.
        assertEquals(listOf(5L, 1L, 2L, 3L), listOf(event.ts, event.data1, event.data2, event.data3))
        assertEquals("start x", event.description + " " + event.data4)
        val session = db.sessionTracker.selectAll().executeAsOne()
        assertEquals("7 60 2643743 current", "${session.now} ${session.sessionSeconds} ${session.locationId} ${session.requestId}")
        db.eventLog.deleteAll()
        db.sessionTracker.deleteAll()
        // Both sizes are non-negative, so a sum of 0 proves that both tables are empty.
        assertEquals(0, db.eventLog.selectAll().executeAsList().size + db.sessionTracker.selectAll().executeAsList().size)
    }

    @Test
    fun providersSelectByRequestId() {
        db.forecastProvider.insert("2643743", "current")
        db.forecastProvider.insert("5128581", "forecast")
        assertEquals("5128581", db.forecastProvider.get("forecast").executeAsOne().locationId)
        // An id with no row yields no result, and executeAsOneOrNull turns that into null instead
        // of throwing.
        assertNull(db.forecastProvider.get("nowcast").executeAsOneOrNull())
        db.locationProvider.insert("2643743", "current")
        assertEquals("current", db.locationProvider.selectAll().executeAsOne().requestId)
    }

    @Test
    fun taskQueueDeletesOneWidgetsTasks() {
        db.taskQueue.insert("1", "update")
        db.taskQueue.insert("1", "refresh")
        db.taskQueue.insert("2", "update")
        // Deleting by widget id removes both tasks of widget "1" ("update" and "refresh") and
        // leaves only widget "2"'s task.
        db.taskQueue.delete("1")
        val task = db.taskQueue.selectAll().executeAsOne()
        assertEquals("2 update", task.widgetId + " " + task.taskName)
    }

    @Test
    fun widgetStoreKeepsRowsAcrossReopen() {
        // The null passed in sixth position is read back below as width. The second row passes 4
        // there, so the list of widths is [null, 4].
        db.widgetStore.insert("1", 2, 3, 0, 0, null, "v", "f", 41, 1, 250, 110, "2643743", "0", "1", 0, 0)
        db.widgetStore.insert("2", 2, 4, 0, 1, 4, "v", "f", 42, 1, 250, 110, "5128581", "0", "0", 1, 0)
        db.close()
        // A new instance over the same application reads the same storage, so the rows written
        // before close must still be there.
        db = AppDatabase(RuntimeEnvironment.getApplication())
        val widgets = db.widgetStore.selectAll().executeAsList()
        // The rows come back in insertion order, 41 then 42, so index 1 is the second widget.
        assertEquals(listOf(41L, 42L), widgets.map { it.androidWidgetId })
        assertEquals(listOf(null, 4L), widgets.map { it.width })
        assertEquals("5128581", widgets[1].locationIdRow)
        db.widgetStore.delete("1")
        assertEquals("2", db.widgetStore.selectAll().executeAsOne().widgetId)
    }
}
