/*
 * Each test builds its own AppRun and keeps it in the field, so finish ends it even when an
 * assertion fails. The runs differ only in what is stored before start and in the launch intent.
 */
package yo.activity

import org.robolectric.RuntimeEnvironment
import app.main.LaunchIntents
import k9.AppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import yo.host.ServerTest
import platform.Analytics
import org.json.JSONObject
import yo.lib.model.repository.Options

/**
 * The preload's branches: the location stored by an earlier run, the migrations it runs first, and
 * a first run that knows no location; and its failure path, a location of the launch intent that
 * can't be downloaded.
 */
@RunWith(RobolectricTestRunner::class)
class PreloadTest : ServerTest() {
    /**
     * Nullable because a test may fail before it creates its run.
     */
    private var run: AppRun? = null

    @After
    fun finish() {
        run?.finish()
    }

    @Test
    fun startsOnTheStoredLocation() {
        // Home is London, but the stored location id set before start is New York's, and the app
        // must open that one.
        val run = AppRun().home("2643743", "London", "Europe/London").also { run = it }
        AppContext.getInstance().model.locationManager.setStoredLocationId("5128581")
        run.start()
        assertTrue(run.runUntil(20000) { run.isStarted() })
        assertEquals("5128581", run.app.model.location.id)
        assertEquals("New York", run.app.model.location.info?.name)
    }

    @Test
    fun theStepsAfterConsentRunWhenNoConsentIsNeeded() {
        val run = AppRun().home("2643743", "London", "Europe/London").start().also { run = it }
        assertTrue(run.runUntil(20000) { run.isStarted() })
        // bannerController is private. It is non-null only if the steps after consent ran.
        val banner = app.core.AppController::class.java.getDeclaredField("bannerController").apply { isAccessible = true }
        assertNotNull(banner.get(run.app))
    }

    @Test
    fun legacyOptionsAreMigratedAtTheStart() {
        // A legacy favoriteLocations key written before start must be gone once the app has
        // started.
        Options.write.json.put("favoriteLocations", JSONObject("{}"))
        val run = AppRun().home("2643743", "London", "Europe/London").start().also { run = it }
        assertTrue(run.runUntil(20000) { run.isStarted() })
        assertFalse(Options.read.json.has("favoriteLocations"))
    }

    @Test
    fun firstRunWithoutAPositionWaitsForALocation() {
        val run = AppRun().start().also { run = it }
        // With no home and no position, the preload keeps waiting: the app is not started within 3
        // s and is still preloading.
        assertFalse(run.runUntil(3000) { run.isStarted() })
        assertTrue(run.app.isPreloading())
        // Analytics records that location detection was unavailable and that the geo lookup found
        // nothing.
        assertTrue(Analytics.events.contains("location_detection_unavailable"))
        assertTrue(Analytics.events.contains("geo_location_result {found=false}"))
    }

    @Test
    fun aLaunchLocationThatFailsToDownloadFallsBackToTheStoredOne() {
        // The launch intent asks for location "999", which cannot be downloaded. The app must fall
        // back to the London home.
        val intent = LaunchIntents.newLocationIntent(RuntimeEnvironment.getApplication(), "999", null, null)
        val run = AppRun(Robolectric.buildActivity(MainActivity::class.java, intent)).home("2643743", "London", "Europe/London").also { this.run = it }
        run.start()
        assertTrue(run.runUntil(20000) { run.isStarted() })
        assertEquals("#home", run.app.model.location.id)
        assertEquals("London", run.app.model.location.info?.name)
    }
}
