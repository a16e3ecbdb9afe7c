/*
 * Runs the app against the server set up by ServerTest. Every test starts at London and finishes
 * after. The tests cover the HUD built at start, the lifecycle from pause through destroy, a stop
 * and start that overlaps the GL thread's pause, orientation requests, going to another location
 * and back, and opening landscapes, including one requested while another is switching in.
 */
package yo.activity

import android.content.pm.ActivityInfo
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import standin.gl.ShadowGlSurfaceView
import settings.Settings
import yo.host.ServerTest

@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest : ServerTest() {
    private lateinit var run: AppRun

    @Before
    fun start() {
        // Every test needs a started app, so a failed start fails here in setup.
        run = AppRun().home("2643743", "London", "Europe/London").start()
        assertTrue(run.runUntil { run.isStarted() })
    }

    @After
    fun finish() {
        run.finish()
    }

    @Test
    fun appStartsAndShowsTheLandscapeScreenWithItsHud() {
        run.onGl {
            val screen = run.app.view.screen
            val hud = screen.hud
            for (view in listOf(screen.headerController.requestView(), screen.timeBarController.timeBar, screen.forecastPanelController.view)) {
                assertTrue(hud.children.contains(view))
            }
            assertTrue(screen.children.contains(screen.landscapeHost))
            assertNotNull(screen.landscape.info)
        }
        // The start done in setup is counted as exactly one launch.
        assertEquals(1L, Settings.getLaunchCount())
    }

    @Test
    fun pauseResumeStopAndDispose() {
        val app = run.app
        run.controller.pause()
        assertTrue(app.isPaused())
        run.controller.stop()
        // Paused, the renderer's frame timer runs (isActive) until its frames are suspended.
        run.runUntil { app.view.glRenderer.isActive }
        // Once stopped, the landscape content is no longer playing.
        assertFalse(run.onGl { app.view.landscapeHost.isContentPlay() })
        run.controller.start().resume()
        // After resume, the renderer must have left both its frame timer and its suspended state,
        // and the content must be playing again. All three are polled at each step.
        assertTrue(run.runUntil { !app.view.glRenderer.isActive && !app.view.glRenderer.suspended && run.onGl { app.view.landscapeHost.isContentPlay() } })
        assertFalse(app.isPaused() || app.isStopped())
        run.controller.pause().stop().destroy()
        // Destroying the activity leaves the controller disposing and the renderer's thread
        // controller disposed.
        assertTrue(app.isDisposing())
        assertTrue(app.view.glRenderer.threadController.isDisposed())
    }

    @Test
    fun aQuickStopAndStartLeavesTheSceneRunning() {
        val app = run.app
        run.controller.pause().stop()
        // The GL thread pauses the screen; the surface's pause it posts to the main thread runs after onStart.
        shadowOf(Shadow.extract<ShadowGlSurfaceView>(app.view.glSurface).glLooper).idle()
        run.controller.start()
        // Draining here delivers the late pause between start and resume. The scene must still end
        // up running within 5 s.
        shadowOf(Looper.getMainLooper()).idle()
        run.controller.resume()
        assertTrue(run.runUntil(5000) { !app.view.glRenderer.isActive && !app.view.glRenderer.suspended && run.onGl { app.view.landscapeHost.isContentPlay() } })
    }

    @Test
    fun theControllerTurnsTheScreen() {
        run.app.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, run.activity.requestedOrientation)
    }

    @Test
    fun switchingToAnotherLocationAndBack() {
        val app = run.app
        // OTHER is the New York id that the other tests use. Once home is back, the location id
        // reads "#home", not the London id.
        run.activity.getMainFragment().openLocation(OTHER)
        assertTrue(run.runUntil { app.model.location.id == OTHER && !app.view.taskRunner.waitScreen.isVisible })
        // Back from another location returns to home rather than finishing the activity.
        run.activity.onBackPressed()
        assertTrue(run.runUntil { app.model.location.id == "#home" && !app.view.taskRunner.waitScreen.isVisible })
        assertFalse(run.activity.isFinishing)
    }

    @Test
    fun openingAnotherLandscapeById() {
        val app = run.app
        val landscape = File(LANDSCAPE).absolutePath
        // The landscape is opened by the absolute path of its directory, and once shown, its info
        // id equals that path.
        run.onGl { app.openLandscape(landscape, false) }
        assertTrue(run.runUntil { run.onGl { app.view.landscapeHost.landscape.info?.id } == landscape })
    }

    @Test
    fun aLandscapeOpenedAsTheFirstOneIsShownLeavesNoOpenBehind() {
        val app = run.app
        val host = app.view.landscapeHost
        val shown = run.onGl { host.landscape.info!!.id }
        val landscape = File(LANDSCAPE).absolutePath
        var second: rs.lib.mp.task.Task? = null
        run.onGl {
            // addOnce runs the listener on one switch signal only. While the coast is coming in,
            // the landscape already shown is asked for again, and that second open must finish
            // with it on screen.
            host.onLandscapeSwitch.addOnce { second = app.openLandscape(shown, false) }
            app.openLandscape(landscape, false)
        }
        assertTrue(run.runUntil { second?.isFinished == true && run.onGl { host.landscape.info?.id } == shown })
        // A fresh open of the coast must still succeed afterwards, so nothing from the overlapping
        // opens is left blocking it.
        run.onGl { app.openLandscape(landscape, false) }
        assertTrue(run.runUntil(5000) { run.onGl { host.landscape.info?.id } == landscape })
    }

    companion object {
        const val OTHER = "5128581"
        /**
         * The path is relative to the working directory, and the tests make it absolute before
         * use.
         */
        const val LANDSCAPE = "stubs/localserver/data/landscape/coast"
    }
}
