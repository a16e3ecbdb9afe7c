/*
 * Starts the app at a home chosen by each test and checks what the main screen shows. This covers
 * the forecast and hourly temperatures taken from the server, the weather error panel while the
 * server is down and its reload button, the location search dialog, opening a landscape by short
 * id through a notification intent, and clouds with real coordinates. Each test calls start itself
 * because the homes differ, and finish ends every run.
 */
package yo.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import app.main.NotificationIntentHandler
import app.text.TextField
import host.LandscapeRepository
import k9.AppContext
import landscape.LandscapeIdUtils
import landscapes.LandscapeIds
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rs.lib.gl.ui.Button
import rs.lib.gl.ui.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.UiUtil
import server.ServerUrls
import yo.app.R
import yo.host.ServerTest
import yo.lib.gl.ui.weather.WeatherStatePanel

@RunWith(RobolectricTestRunner::class)
class MainScreenContentTest : ServerTest() {
    private lateinit var run: AppRun

    private fun start(id: String, name: String, zone: String) {
        run = AppRun().home(id, name, zone).start()
        assertTrue(run.runUntil { run.isStarted() })
    }

    /**
     * Returns the texts of the TextField children, in child order, and fails with a cast error if
     * o is not a container.
     */
    private fun texts(o: DisplayObject): List<String> =
        (o as DisplayObjectContainer).children.filterIsInstance<TextField>().map { it.getText() }

    @After
    fun finish() {
        run.finish()
    }

    @Test
    fun forecastDaysAndHourTemperaturesComeFromTheServersForecast() {
        start("5128581", "New York", "America/New_York")
        val screen = run.app.view.screen
        val panel = screen.forecastPanelController.view
        val layer = screen.timeBarController.timeBar.temperatureLayer
        // The first four fields of the temperature layer are skipped. The wait ends when the panel
        // has a height and every later field is filled.
        assertTrue(run.runUntil { run.onGl { panel.height > 0 && texts(layer).drop(4).all { it.isNotEmpty() } } })
        run.onGl {
            // Tomorrow's hours of New York (stubs/localserver/data/locations.json) go from 1° to 9°;
            // the time bar shows them at 3, 9, 15 and 21 o'clock.
            assertEquals("9° / 1°", texts(panel.children[2])[1])
            // The four hourly values appear in hour order, after the skipped fields.
            assertEquals(listOf("1°", "6°", "8°", "3°"), texts(layer).drop(4))
        }
    }

    @Test
    fun weatherErrorPanelShowsWhileTheServerIsDownAndGoesOnceItAnswers() {
        // The server is stopped before start, so the first weather load fails.
        server.stop()
        start("5128581", "New York", "America/New_York")
        val hud = run.app.view.screen.hud
        val panel = run.onGl { hud.children.filterIsInstance<WeatherStatePanel>().single() }
        assertTrue(run.runUntil { run.onGl { panel.isVisible && panel.currentError != null } })
        assertFalse(run.onGl { run.app.model.momentModel.weather.isLoaded })
        // A new server is started and ServerUrls pointed at it before the reload is tapped.
        server = LocalServer.start()
        ServerUrls.serverUrl = server.url()
        // The reload control is the single visible, interactive Button in the first container of
        // the panel content.
        val reload = run.onGl { (panel.content.children[0] as Container).children.filterIsInstance<Button>().single { it.isVisible && it.isInteractive } }
        run.touch(run.centerOf(reload))
        // The panel hides and drops its error only after the weather has loaded.
        assertTrue(run.runUntil { run.onGl { !panel.isVisible && panel.currentError == null } })
        assertTrue(run.onGl { run.app.model.momentModel.weather.isLoaded })
    }

    @Test
    @Config(qualifiers = "land")
    fun aLocationSearchedAndChosenOpensAndBackReturns() {
        start("2643743", "London", "Europe/London")
        // Waits until the HUD stands still, so the touch lands on the location button.
        assertTrue(run.hudStands())
        run.touch(run.centerOf(run.app.view.screen.locationButton!!))
        assertTrue(run.runUntil { ShadowDialog.getLatestDialog() != null })
        val dialog = ShadowDialog.getLatestDialog()
        val text = dialog.requireViewById<EditText>(R.id.location_search_text)
        val results = dialog.requireViewById<ListView>(R.id.location_search_results)
        // The result list must follow each edit: one match for "yor", none for "y", and one for
        // "new".
        text.setText("yor")
        assertTrue(run.runUntil { results.adapter.count == 1 })
        text.setText("y")
        assertTrue(run.runUntil { results.adapter.count == 0 })
        text.setText("new")
        assertTrue(run.runUntil { results.adapter.count == 1 })
        // Clicking the first row opens that location, closes the dialog, and puts its name on the
        // location button.
        results.performItemClick(null, 0, 0)
        assertTrue(run.runUntil { run.app.model.location.id == "5128581" && !run.app.view.taskRunner.waitScreen.isVisible })
        assertFalse(dialog.isShowing)
        val button = run.app.view.screen.locationButton!!
        assertTrue(run.runUntil { run.onGl { button.getTxt().getText() } == "New York" })
        run.activity.onBackPressed()
        // Back returns to home, and the button text follows it back to London.
        assertTrue(run.runUntil { run.app.model.location.id == "#home" })
        assertTrue(run.runUntil { run.onGl { button.getTxt().getText() } == "London" })
    }

    @Test
    fun aServerLandscapeOpensByItsShortIdAndAnUnknownOneFails() {
        // Not the random landscape, which the server may pick as the lake by itself.
        AppContext.getInstance().landscapeRepository.setGlobalLandscapeId(LandscapeRepository.NATIVE_LANDSCAPE_ID)
        start("2643743", "London", "Europe/London")
        // The intent carries a title and a landscape id built from the short id. handleIntent
        // shows an AlertDialog, and its positive button opens the landscape.
        NotificationIntentHandler(run.activity.getMainFragment())
            .handleIntent(Intent().putExtra("title", "Lake").putExtra("landscape", LandscapeIds.fromShortId("lake")))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val host = run.app.view.landscapeHost
        // The shown landscape's id is the directory that getLandscapeDir gives for the short id.
        val lake = LandscapeIdUtils.getLandscapeDir("lake")
        assertTrue(run.runUntil { run.onGl { host.landscape.info?.id } == lake })
        // An unknown short id gives a task that finishes with an error, and the lake stays shown.
        val task = run.onGl { run.app.openLandscape(LandscapeIds.fromShortId("nowhere"), false) }
        assertTrue(run.runUntil { run.onGl { task.isFinished } })
        assertNotNull(task.error)
        assertEquals(lake, run.onGl { host.landscape.info?.id })
    }

    @Test
    fun cloudsArePlacedInTheSizedSky() {
        start("2643743", "London", "Europe/London")
        // Captures the x and y that UiUtil.describe prints for each Cloud entry, up to the next
        // comma or space.
        val cloud = Regex("Cloud, x=([^,\\s]+), y=([^,\\s]+)")
        assertTrue(run.runUntil { cloud.containsMatchIn(run.onGl { UiUtil.describe(run.app.view.stage) }) })
        val places = cloud.findAll(run.onGl { UiUtil.describe(run.app.view.stage) }).toList()
        // Every printed cloud must have numeric x and y values, none of them NaN.
        assertTrue(places.all { !it.groupValues[1].toFloat().isNaN() && !it.groupValues[2].toFloat().isNaN() })
    }
}
