/*
 * Tests WeatherDownloadWorker against the local server. knowLondon puts London into LocationLookup
 * under id 2643743 before each test, so the worker can resolve the location. The tests then check
 * three cases. A first request downloads and stores a record in WeatherUpdater. A stored record
 * downloaded a minute ago makes the worker skip the server. A throwing server handler leaves
 * nothing stored. server.count tells how many requests reached /api/weather.
 */
package yo.host.work

import app.time.DateFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import location.LocationInfo
import location.LocationLookup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import td.WeatherRecord
import td.WeatherUpdater
import yo.host.ServerTest

@RunWith(RobolectricTestRunner::class)
class WeatherDownloadWorkerTest : ServerTest() {
    @Before
    fun knowLondon() {
        // Runs after ServerTest's startServer, so it applies to the host that has already loaded.
        LocationLookup.put(LocationInfo(Json.parseToJsonElement("""{"id":"2643743","name":"London"}""").jsonObject))
    }

    @Test
    fun downloadsAndStoresWeather() {
        // Enqueues one run for the current-weather request of that location.
        WeatherDownloadWorker.enqueue("2643743", "current", "test")
        awaitWorkers(1)
        // The record is looked up by the same location id and request name the worker was given.
        val record = WeatherUpdater.getInstance().get("2643743", "current")
        assertEquals("2643743", record!!.locationId)
        assertEquals(1, server.count("/api/weather"))
    }

    @Test
    fun skipsFreshWeather() {
        // Downloaded a minute ago, and the server's next update time has passed.
        val downloaded = DateFormatter.format(DateFormatter.now() - 60000)
        WeatherUpdater.getInstance().put(WeatherRecord(Json.parseToJsonElement(
            """{"location":"2643743","request":"current","downloadTime":"$downloaded","nextUpdateTime":{"value":"$downloaded"}}"""
        ).jsonObject))
        WeatherDownloadWorker.enqueue("2643743", "current", "test")
        awaitWorkers(1)
        // Zero requests shows the worker finished without asking the server.
        assertEquals(0, server.count("/api/weather"))
    }

    @Test
    fun serverErrorStoresNothing() {
        // Every weather request now throws on the server side.
        server.register("/api/weather") { throw IllegalStateException("server down") }
        WeatherDownloadWorker.enqueue("2643743", "forecast", "test")
        awaitWorkers(1)
        // The worker's single attempt reached the server once.
        assertEquals(1, server.count("/api/weather"))
        // A failed download stores no forecast record.
        assertNull(WeatherUpdater.getInstance().get("2643743", "forecast"))
    }
}
