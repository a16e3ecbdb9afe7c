/*
 * Starts the app at London and gives it up to a minute. It then prints the view tree, any dialog,
 * the GL tree and the preload task tree, and saves a screenshot. The assertion comes last, so all
 * of this output exists even when the start fails.
 */
package yo.activity

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.host.ServerTest

/**
 * The start: MainActivity runs until its preload finishes, then what it shows is printed and the
 * window saved to target/start-screenshot.png (README: mvn -B test -Dtest=StartRun).
 */
@RunWith(RobolectricTestRunner::class)
class StartRun : ServerTest() {
    @Test
    fun start() {
        val run = AppRun().home("2643743", "London", "Europe/London").start()
        val started = run.runUntil(60000) { run.isStarted() }
        println(if (started) "Preload finished." else "Preload did not finish within 60 s.")
        println(run.describe())
        // Prints the preload task tree, with each task's state, only when the controller still
        // holds one.
        preloadOf(run.app)?.let { println(describeTask(it)) }
        run.screenshot(File("target/start-screenshot.png"))
        run.finish()
        assertTrue(started)
    }
}
