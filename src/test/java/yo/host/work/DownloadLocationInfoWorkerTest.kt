/*
 * Tests DownloadLocationInfoWorker through the app's location model and WorkManager. Selecting an
 * id that LocationLookup lacks downloads its info, and a MomentModel on that location then gets
 * weather and astro data. The id "404" makes the unique work fail and adds nothing to the lookup.
 * A server handler that throws leaves the work enqueued again after its first attempt.
 */
package yo.host.work

import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.moment.MomentModel
import k9.AppContext
import location.LocationLookup
import nd.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.host.ServerTest

@RunWith(RobolectricTestRunner::class)
class DownloadLocationInfoWorkerTest : ServerTest() {
    @Test
    fun selectingUnknownLocationDownloadsItsInfoAndWeather() {
        val location = Location(AppContext.getInstance().model.locationManager, "test")
        var selected = false
        // The callback only sets a flag; the wait below needs it together with weather and astro.
        location.select("1850147") { selected = true }
        val momentModel = MomentModel(location, "test")
        momentModel.start()
        waitUntil { selected && momentModel.weather.available && momentModel.astro.isReady() }
        assertEquals("Tokyo", location.info!!.name)
        // The downloaded info is also cached in LocationLookup, not only set on the location.
        assertEquals("Tokyo", LocationLookup.find("1850147")!!.name)
        assertTrue(momentModel.weather.temperature.isProvided())
    }

    @Test
    fun unknownIdFails() {
        DownloadLocationInfoWorker.download("404", "test")
        awaitWorkers(1)
        // Unique work is named by the location id, so this finds the worker started just above.
        val info = WorkManager.getInstance(AppContext.getInstance().context).getWorkInfosForUniqueWork("404")
        waitUntil { info.isDone }
        // Only one work item is expected under that name; its state after the run is FAILED.
        assertEquals(WorkInfo.State.FAILED, info.get()[0].state)
        assertNull(LocationLookup.find("404"))
    }

    /**
     * A server error is taken as passing: the work waits out its backoff and runs again.
     */
    @Test
    fun serverErrorIsRetried() {
        // Replaces this test's handler so every location info request throws on the server side.
        server.register("/api/location_info") { throw IllegalStateException("server down") }
        DownloadLocationInfoWorker.download("1850147", "test")
        val manager = WorkManager.getInstance(AppContext.getInstance().context)
        // singleOrNull gives null while WorkManager has not listed the work yet.
        fun info() = manager.getWorkInfosForUniqueWork("1850147").get().singleOrNull()
        // Stops on a finished state too, so a work that gave up fails the ENQUEUED check below
        // instead of timing out.
        waitUntil { info()?.let { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 } == true }
        assertEquals(WorkInfo.State.ENQUEUED, info()!!.state)
    }
}
