/*
 * Every test starts at London with the tutorials marked as done and waits until the HUD stands, so
 * touches land on the controls. Touches go through AppRun.touch, and results are read on the GL
 * thread with onGl. The tests cover the time bar tap and swipe back to live, dragging the
 * landscape, the restore view button's timing and disposal, the temperature indicator opening the
 * inspector, and the report weather guide closed by the weather button.
 */
package yo.activity

import app.guide.ReportWeatherGuide
import app.text.TextField
import app.time.DateFormatter
import options.FlagStore
import org.junit.After
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.UiUtil
import settings.Settings
import yo.host.ServerTest

/**
 * A finger on the GL view of the started app reaches the HUD's controls and the landscape.
 */
@RunWith(RobolectricTestRunner::class)
class TouchJobsTest : ServerTest() {
    private lateinit var run: AppRun
    /**
     * A getter, so it always reads the screen of the current run.
     */
    private val screen get() = run.app.view.screen

    @Before
    fun start() {
        // The tutorials are seen, so none of them covers the controls meanwhile.
        listOf("time_swipe_tutorial_complete", "hud_swipe_down_done", "inspector_touch_done").forEach { Settings.putBoolean(it, true) }
        run = AppRun().home("2643743", "London", "Europe/London").start()
        assertTrue(run.runUntil { run.isStarted() })
        assertTrue(run.hudStands())
    }

    @After
    fun finish() {
        run.finish()
    }

    @Test
    fun aTapOnTheTimeBarShowsThatTimeAndASwipeBackBeforeNowIsLive() {
        val bar = screen.timeBarController.timeBar
        val moment = run.app.model.momentModel.moment
        val y = run.centerOf(bar).y
        // Three quarters across the bar is noon tomorrow.
        val x = run.onGl { bar.localToGlobal(Point(bar.sideMargin + 0.75f * (bar.width - 2 * bar.sideMargin), 0f)).x }
        run.touch(Point(x, y))
        // Start of today in the moment's own time zone.
        val today = DateFormatter.dayStart(DateFormatter.nowInZone(moment.getTimeZone()))
        // Noon tomorrow is 24 + 12 = 36 hours after today's start, given here in milliseconds.
        assertEquals(today + 36 * 3600000L, moment.getLocalTime())
        val indicator = screen.timeIndicatorController.requestView()
        assertTrue(run.runUntil { run.onGl { indicator.children.filterIsInstance<TextField>().single().getText() } == "12:00" })
        // Swiping from the tapped point back to x 0 goes before now, which makes the moment live
        // again.
        run.touch(Point(x, y), Point(x - 30, y), Point(0f, y))
        assertTrue(moment.isLive())
    }

    @Test
    fun aDragMovesTheLandscapeAndTheRestoreViewButtonBringsItBack() {
        val content = screen.landscape.view.contentDob
        val top = run.onGl { content.y }
        run.touch(Point(100f, 300f), Point(100f, 330f), Point(110f, 380f))
        // The drag goes from y 300 to 380, so the content moves down by exactly 80.
        assertEquals(top + 80, run.onGl { content.y }, 0f)
        val button = screen.restoreViewButton.getView()
        // A drag brings up the restore button, which counts as shown once it is attached and
        // visible.
        assertTrue(run.runUntil { run.onGl { button.parent != null && button.isVisible } })
        run.touch(run.centerOf(button))
        // Tapping it puts the content back at its starting y.
        assertEquals(top, run.onGl { content.y }, 0f)
    }

    @Test
    fun theRestoreViewButtonShownAtOnceStandsInItsPlace() {
        val restore = screen.restoreViewButton
        val button = restore.getView()
        run.touch(Point(100f, 300f), Point(100f, 330f), Point(110f, 380f))
        assertTrue(run.runUntil { run.onGl { button.parent != null && button.isVisible } })
        // The button hides 10 s after the drag; a forced update then changes nothing, and the next
        // drag shows it at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(run.runUntil { run.onGl { !button.isVisible } })
        // A forced update while the button is hidden must not show it.
        run.onGl { restore.forceUpdate() }
        run.touch(Point(100f, 380f), Point(100f, 350f), Point(110f, 300f))
        // Checked with no step in between: the button is visible at once and already stands at
        // shownPosition.
        assertTrue(run.onGl { button.isVisible })
        assertEquals(restore.shownPosition.toFloat(), run.onGl { button.x }, 0f)
    }

    @Test
    fun aDisposedRestoreViewButtonHearsNoLandscapeSwitch() {
        val restore = screen.restoreViewButton
        val button = restore.getView()
        run.touch(Point(100f, 300f), Point(100f, 330f), Point(110f, 380f))
        assertTrue(run.runUntil { run.onGl { button.parent != null && button.isVisible } })
        val landscape = File(MainActivityJobsTest.LANDSCAPE).absolutePath
        run.onGl {
            // Disposed before the switch, so the landscape switch must not reach it.
            restore.dispose()
            run.app.openLandscape(landscape, false)
        }
        assertTrue(run.runUntil { run.onGl { screen.landscapeHost.landscape.info?.id } == landscape })
        // Still visible after the switch, since the disposed button heard nothing that would hide
        // it.
        assertTrue(restore.isVisible())
    }

    @Test
    fun aTapOnTheTemperatureOpensTheInspector() {
        val controller = screen.inspectorFolderController
        run.touch(run.centerOf(controller.temperatureIndicator))
        // The folder opens with the tap itself, while the inspector only becomes visible some
        // frames later.
        assertTrue(controller.folder.isOpen)
        assertTrue(run.runUntil { run.onGl { controller.inspector.isVisible } })
    }

    @Test
    fun aTapOnTheWeatherButtonClosesTheReportWeatherGuideForGood() {
        val guide = ReportWeatherGuide(run.activity.getMainFragment().guideController)
        // Set before activate, so the guide's tooltip shows at once.
        guide.launchImmediately = true
        guide.activate()
        assertTrue(run.runUntil { "Tooltip" in run.onGl { UiUtil.describe(run.app.view.stage) } })
        run.touch(run.centerOf(screen.weatherButton))
        assertTrue(run.runUntil { !guide.isActive })
        // The flag stored for the guide keeps it closed on later runs.
        assertTrue(FlagStore.isSet("reportWeatherButton"))
    }
}
