package yo.activity

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MainActivity runs until its preload finishes, then what it shows is printed and the
 * window saved to target/start-screenshot.png (README: mvn -B test -Dtest=StartRun).
 */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun appStartsAndShowsTheLandscapeScreenWithItsHud() {
        val run = AppRun().home("2643743", "London", "Europe/London").start()
        val started = run.runUntil(60000) { run.isStarted() }
        println(if (started) "Preload finished." else "Preload did not finish within 60 s.")
        println(run.describe())
        preloadOf(run.app)?.let { println(describeTask(it)) }
        run.screenshot(File("target/start-screenshot.png"))
        assertTrue(started)
        run.onGl {
            val screen = run.app.view.screen
            val hud = screen.hud
            for (view in listOf(screen.headerController.requestView(), screen.timeBarController.timeBar, screen.forecastPanelController.view)) {
                assertTrue(hud.children.contains(view))
            }
            assertTrue(screen.children.contains(screen.landscapeHost))
        }
        run.finish()
    }
}
