package yo.activity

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
import settings.Settings
import yo.host.ServerTest

@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest : ServerTest() {
    private lateinit var run: AppRun

    @Before
    fun start() {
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
        assertFalse(run.onGl { app.view.landscapeHost.isContentPlay() })
        run.controller.start().resume()
        assertTrue(run.runUntil { !app.view.glRenderer.isActive && !app.view.glRenderer.suspended && run.onGl { app.view.landscapeHost.isContentPlay() } })
        assertFalse(app.isPaused() || app.isStopped())
        run.controller.pause().stop().destroy()
        assertTrue(app.isDisposing())
        assertTrue(app.view.glRenderer.threadController.isDisposed())
    }

    @Test
    fun switchingToAnotherLocationAndBack() {
        val app = run.app
        run.activity.getMainFragment().openLocation(OTHER)
        assertTrue(run.runUntil { app.model.location.id == OTHER && !app.view.taskRunner.waitScreen.isVisible })
        run.activity.onBackPressed()
        assertTrue(run.runUntil { app.model.location.id == "#home" && !app.view.taskRunner.waitScreen.isVisible })
        assertFalse(run.activity.isFinishing)
    }

    @Test
    fun openingAnotherLandscapeById() {
        val app = run.app
        val landscape = File(LANDSCAPE).absolutePath
        run.onGl { app.openLandscape(landscape, false) }
        assertTrue(run.runUntil { run.onGl { app.view.landscapeHost.landscape.info?.id } == landscape })
    }

    companion object {
        const val OTHER = "5128581"
        const val LANDSCAPE = "stubs/localserver/data/landscape/coast"
    }
}
