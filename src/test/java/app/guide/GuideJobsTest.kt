/*
 * Runs the whole app through AppRun, with London as home, and checks which guide the guide
 * controller picks and how guides hand over to each other. Flags written through seen before the
 * app starts mark tutorials as done, so each test begins at a later point in the guide chain.
 * Tests touch the GL stage, search its described tree for hint nodes, idle the main looper to pass
 * delays, and click Robolectric's latest dialog. Every run is finished after the test.
 */
package app.guide

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import android.widget.Button
import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.UiUtil
import settings.Settings
import yo.activity.AppRun
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

@RunWith(RobolectricTestRunner::class)
class GuideJobsTest {
    private lateinit var run: AppRun
    /**
     * Resolved on each access, because run and its fragment change when a test restarts the app.
     */
    private val fragment: MainFragment get() = run.activity.getMainFragment()
    /**
     * Null once no guide is active.
     */
    private val current get() = fragment.guideController.currentGuide

    /**
     * A given intent launches MainActivity with it, as a notification tap would. The state lambda
     * runs after the home is set and before start, so stored flags are in place when the
     * controller first chooses a guide.
     */
    private fun start(intent: Intent? = null, state: () -> Unit = {}) {
        run = if (intent == null) AppRun() else AppRun(org.robolectric.Robolectric.buildActivity(yo.activity.MainActivity::class.java, intent))
        run.home("2643743", "London", "Europe/London")
        state()
        run.start()
        // Fails the test if startup does not complete within runUntil's limit.
        assertTrue(run.runUntil { run.isStarted() })
    }

    private fun organizer() = fragment.childFragmentManager.findFragmentById(yo.app.R.id.landscape_organizer_container)

    /**
     * Builds the description on the GL thread; tests search it for node names such as finger.
     */
    private fun tree(): String = run.onGl { UiUtil.describe(run.app.view.stage) }

    /**
     * Sets each key to true in Settings, the same flags that the tutorials store when they are
     * done.
     */
    private fun seen(vararg keys: String) = keys.forEach { Settings.putBoolean(it, true) }

    @After
    fun finish() {
        run.finish()
    }

    @Test
    fun firstRunLeadsFromTheTimeSwipeToTheInspectorTutorialAndLandscapeDiscovery() {
        // With no flags set, a first run begins with the time swipe tutorial.
        start()
        assertTrue(current is TimeSwipeTutorial)
        // Waits until both the finger and the arrow of the hint are on the stage.
        assertTrue(run.runUntil { tree().let { "finger" in it && "swipe_arrow" in it } })
        val screen = run.app.view.screen
        // Two swipes to the right over the landscape move the time on, then LIVE brings it back.
        repeat(2) { run.touch(Point(40f, 300f), Point(80f, 300f), Point(280f, 300f)) }
        assertFalse(run.app.model.momentModel.moment.isLive())
        run.touch(run.centerOf(screen.liveButtonController.getButton()))
        // Returning to live completes the time swipe tutorial; the controller moves on to the
        // inspector tutorial and records the intro as seen.
        assertTrue(run.runUntil { current is GuideController.InspectorTutorialGuide })
        assertTrue(Settings.hasSeenIntro())
        assertTrue(run.runUntil { "finger" in tree() })
        // Touching the temperature indicator completes the inspector tutorial and leads to
        // landscape discovery, which opens the organizer.
        run.touch(run.centerOf(screen.inspectorFolderController.temperatureIndicator))
        assertTrue(run.runUntil { current is LandscapeDiscoveryGuide })
        assertTrue(Settings.hasSeenInspectorTutorial())
        assertTrue(run.runUntil { organizer() != null })
    }

    @Test
    fun laterRunOffersTheNewLandscapesInTheOrganizer() {
        start {
            seen("time_swipe_tutorial_complete", "hud_swipe_down_done", "inspector_touch_done")
            LandscapeInfoCollection.put(LandscapeInfo("landscape.new").apply { isNew = true })
        }
        // With the three tutorials done and one landscape flagged as new, the new landscapes guide
        // is chosen at startup.
        assertTrue(current is NewLandscapesGuide)
        assertTrue(run.runUntil { organizer() != null })
        // Showing the organizer marks the new landscape as notified, so it is not offered again.
        assertTrue(LandscapeInfoCollection.get("landscape.new").isNotified)
    }

    @Test
    fun freeVersionGetsTheHudSwipeTutorialBeforeTheInspectorOne() {
        start { seen("time_swipe_tutorial_complete") }
        // With only the time swipe done, the location setup guide comes next and shows the HUD
        // swipe hint.
        assertTrue(current is LocationSetupGuide)
        assertTrue(run.runUntil { "finger" in tree() })
        // The HUD dragged up by its content top from the time bar, where the finger shows, then down
        // again to its place from the temperature, where it shows next.
        val screen = run.app.view.screen
        val hud = screen.hud
        val bar = run.centerOf(screen.timeBarController.timeBar)
        // Drags from the centre of the time bar 20 px up and then to the top edge.
        run.touch(bar, Point(bar.x, bar.y - 20), Point(bar.x, 0f))
        assertEquals(-hud.contentTop.toFloat(), hud.y, 0f)
        val temperature = run.centerOf(screen.inspectorFolderController.temperatureIndicator)
        // Then drags 20 px and 180 px down from the temperature indicator. This ends the chain
        // with no current guide and marks the inspector as done.
        run.touch(temperature, Point(temperature.x, temperature.y + 20), Point(temperature.x, temperature.y + 180))
        assertTrue(run.runUntil { current == null })
        assertTrue(Settings.isInspectorDone())
    }

    @Test
    fun aDelayedGuideLaunchesAfterFiveSecondsWithoutATouch() {
        start { seen("time_swipe_tutorial_complete", "hud_swipe_down_done", "inspector_touch_done") }
        var launched = false
        val guide = object : DelayedLaunchGuide(fragment.guideController) {
            override fun launch() {
                launched = true
            }
        }
        // Activation starts the countdown on the main looper.
        guide.activate()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(4))
        // The touch at 4 s restarts the 5 s wait. Another 4 s (8 s in all) is not enough, but 2 s
        // more (6 s after the touch) launches the guide.
        run.app.view.glSurface.onGlTouch.dispatch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        looper.idleFor(Duration.ofSeconds(4))
        assertFalse(launched)
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(launched)
    }

    @Test
    fun notificationOfAPhotoLandscapeOpensItsDialogAndAddLeadsToTheOrganizer() {
        // A photoLandscape notification intent shows its dialog when the app starts.
        start(Intent().putExtra("type", "photoLandscape"))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.requireViewById<Button>(yo.app.R.id.add_button).performClick()
        assertTrue(run.runUntil { organizer() != null })
        // The organizer is opened with the argument that points out the gallery and camera
        // buttons.
        assertEquals(true, organizer()!!.arguments!!.getBoolean("extra_gallery_and_camera_buttons_discovery"))
    }

    @Test
    fun notificationIntentsOpenTheUpdateAndLandscapeDialogsAndTheSaleAndEggHuntGuides() {
        start { seen("time_swipe_tutorial_complete", "hud_swipe_down_done", "inspector_touch_done") }
        // The handler is built directly on the fragment, so intents can be fed in without
        // restarting the app.
        val handler = app.main.NotificationIntentHandler(fragment)
        // Joins the message and title of the latest dialog with a bar, for comparing both in one
        // assertion.
        fun dialogText() = ShadowDialog.getLatestDialog().let { d -> (d as android.app.AlertDialog).let { shadowOf(it).message.toString() + "|" + shadowOf(it).title } }
        // A title with versionCode gives the update dialog; its positive button starts an
        // ACTION_VIEW activity after one step.
        handler.handleIntent(Intent().putExtra("title", "New version").putExtra("versionCode", "99999999"))
        assertTrue(dialogText(), dialogText().startsWith("You need to update") && dialogText().endsWith("|New version"))
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        run.step()
        assertEquals(Intent.ACTION_VIEW, shadowOf(run.activity).nextStartedActivity.action)
        // A title, a text and a landscape path give a dialog with the text as its message and the
        // title as its title; accepting loads that landscape on the GL thread.
        handler.handleIntent(Intent().putExtra("title", "Coast").putExtra("text", "London").putExtra("landscape", LANDSCAPE))
        assertEquals("London|Coast", dialogText())
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(run.runUntil { run.onGl { run.app.view.landscapeHost.landscape.info?.id } == LANDSCAPE })
        // Picasso's provider is set up before the sale dialog appears.
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        prefs.KeyValueStorage.setLong("sale", 20)
        handler.handleIntent(Intent().putExtra("type", "sale"))
        assertTrue(ShadowDialog.getLatestDialog().requireViewById<android.widget.TextView>(yo.app.R.id.sale).text.startsWith("Sale!"))
        ShadowDialog.getLatestDialog().cancel()
        run.step()
        // the dialog forgot the stored interval: the reminder comes after the default one, which doubles
        assertEquals(Settings.getLaunchCount() + settings.Promos.DEFAULT_INTERVAL, settings.Promos.getTime("sale"))
        assertEquals(2 * settings.Promos.DEFAULT_INTERVAL, prefs.KeyValueStorage.getLong("sale"))
        // Confirming the egg hunt dialog turns egg hunt on in the current landscape context.
        handler.handleIntent(Intent().putExtra("type", "easterEggHunt"))
        ShadowDialog.getLatestDialog().requireViewById<Button>(yo.app.R.id.ok_button).performClick()
        run.step()
        assertTrue(run.app.view.screen.landscapeContext.info.eggHunt)
    }

    @Test
    fun aLandscapeWhoseTrialIsOverGetsTheTrialOverDialogWhoseNeutralButtonOpensTheOrganizer() {
        start { seen("time_swipe_tutorial_complete", "hud_swipe_down_done", "inspector_touch_done") }
        LandscapeInfoCollection.put(LandscapeInfo("landscape.trial"))
        // A fresh info with no trial timestamp set already gets the trial-over dialog.
        LandscapeTrialDialog(fragment.guideController, "landscape.trial").activate()
        run.step()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("Landscape trial period is over|The 3-day trial is over.", "${shadowOf(dialog).title}|${shadowOf(dialog).message}")
        // The dialog is registered as the dialog controller's current dialog.
        assertSame(dialog, fragment.dialogController.currentDialog)
        dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick()
        assertTrue(run.runUntil { organizer() != null })
    }

    @Test
    fun laterRunsGoOnFromTheLandscapeCollectionToTheUpdateOfferAndThenTheWallpaperCheck() {
        // With all tutorials and the photo guide seen, the first run ends in the organizer.
        start { seen(*TUTORIALS, "photo_guide_seen") }
        assertTrue(run.runUntil { organizer() != null })
        run.finish()
        // A second start with the same stored settings moves on to the updated landscape item and
        // shows its dialog.
        start()
        assertTrue(current is NewLandscapeItem)
        assertTrue(run.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertEquals("Ocean - Updated", ShadowDialog.getLatestDialog().requireViewById<android.widget.TextView>(yo.app.R.id.title).text)
        run.finish()
        // an update past the offer's versions, and the app's live wallpaper runs: the background location guide asks for it
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // Both changes are made on the shadows before the third start, so the controller sees them
        // when it chooses a guide.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionCode = 1046
        val wallpaper = android.app.ActivityManager.RunningServiceInfo().apply { service = android.content.ComponentName(context, yo.wallpaper.Wallpaper::class.java) }
        shadowOf(context.getSystemService(android.app.ActivityManager::class.java)).setServices(listOf(wallpaper))
        start()
        assertTrue(current is BackgroundLocationGuide)
    }

    @Test
    fun destroyingTheActivityWhileADiscoveryLoadIsPendingEndsQuietly() {
        start(Intent().putExtra("type", "photoLandscape"))
        ShadowDialog.getLatestDialog().requireViewById<Button>(yo.app.R.id.add_button).performClick()
        // Finishing while the add action's load is still pending must not throw, and the activity
        // ends destroyed.
        run.finish()
        assertTrue(run.activity.isDestroyed)
    }

    @Test
    fun aNotificationWithoutTypeOpensTheLandscapeItNames() {
        // Without a type, the extras alone select the landscape dialog, whose message comes from
        // text and whose title comes from title.
        start(Intent().putExtra("title", "Coast").putExtra("text", "London").putExtra("landscape", LANDSCAPE)) { seen(*TUTORIALS) }
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("London|Coast", "${shadowOf(dialog).message}|${shadowOf(dialog).title}")
    }

    @Test
    fun aTrialStartedInTheFutureIsOverAndCancellingMovesTheLocationToTheVillage() {
        start { seen(*TUTORIALS) }
        // A trial timestamp 30 days ahead, that is 30 × 24 × 3 600 000 ms, still counts as over.
        val info = LandscapeInfo("landscape.trial").apply { setTrialTimestamp(core.Clock.now() + 30 * 24 * 3600000L) }
        LandscapeInfoCollection.put(info)
        val location = run.app.glModel.location
        val landscapes = k9.AppContext.getInstance().landscapeRepository
        // The home location uses the trial landscape, so cancelling has a landscape to replace.
        landscapes.setLandscapeIdForLocation(location.id, "landscape.trial")
        LandscapeTrialDialog(fragment.guideController, "landscape.trial").activate()
        run.step()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("Landscape trial period is over", shadowOf(dialog).title)
        // Cancelling rather than pressing a button switches the location to a landscape id ending
        // in .village.
        dialog.cancel()
        assertTrue(run.runUntil { landscapes.findLandscapeIdForLocation(location.id).endsWith(".village") })
    }

    @Test
    fun theBackgroundLocationGuideEndsQuietlyWithoutWallpaperAndWaitsTwoDaysAfterItsLaunch() {
        start { seen(*TUTORIALS) }
        // neither a widget nor the wallpaper by the time the delay is over
        val guide = BackgroundLocationGuide(fragment.guideController)
        guide.activate()
        // Idling for 6 s passes the guide's delay, after which it deactivates instead of showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertFalse(guide.isActive)
        // the wallpaper runs: a guide launched earlier today waits, one never launched shows
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val wallpaper = android.app.ActivityManager.RunningServiceInfo().apply { service = android.content.ComponentName(context, yo.wallpaper.Wallpaper::class.java) }
        shadowOf(context.getSystemService(android.app.ActivityManager::class.java)).setServices(listOf(wallpaper))
        // A launch time of now minus 60 000 ms, one minute ago, falls inside the two-day wait; a
        // time of 0 passes it.
        options.Clock.backgroundLocation.setTime(app.time.DateFormatter.now() - 60000)
        assertFalse(BackgroundLocationGuide.canShowBackgroundLocation(run.activity))
        options.Clock.backgroundLocation.setTime(0)
        assertTrue(BackgroundLocationGuide.canShowBackgroundLocation(run.activity))
    }

    @Test
    fun theExactAlarmItemEndsAtOnceWhenExactAlarmsAreAllowed() {
        start { seen(*TUTORIALS) }
        // With exact alarms allowed, the item has nothing to ask and deactivates during activate.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val item = ExactAlarmItem(fragment.guideController)
        item.activate()
        assertFalse(item.isActive)
    }

    @Test
    fun aTapOnThePhotoGuideImageLeadsToTheOrganizerWithoutAReminder() {
        start(Intent().putExtra("type", "photoLandscape"))
        // "Remind Me Later" stays ticked; the discovery of the gallery and camera buttons ends as done
        ShadowDialog.getLatestDialog().requireViewById<android.widget.ImageView>(yo.app.R.id.image).performClick()
        assertTrue(run.runUntil { organizer() != null })
        run.step()
        // The stored promo time is -1, so no reminder time is set.
        assertEquals(-1L, settings.Promos.getTime("photoLandscape"))
    }

    @Test
    fun theInspectorTutorialStoppedAfterItFinishedFinishesOnce() {
        start { seen("time_swipe_tutorial_complete", "hud_swipe_down_done") }
        assertTrue(current is GuideController.InspectorTutorialGuide)
        assertTrue(run.runUntil { "finger" in tree() })
        val inspector = run.app.controller.getInspector()
        var finished = 0
        // The listener is added on the GL thread, like the other inspector calls.
        run.onGl { inspector.onFinished.add { _: Any? -> finished++ } }
        run.touch(run.centerOf(run.app.view.screen.inspectorFolderController.temperatureIndicator))
        assertTrue(run.runUntil { finished == 1 })
        // Stopping a tutorial that has already finished must not fire onFinished a second time.
        run.onGl { inspector.stop() }
        assertEquals(1, finished)
    }

    @Test
    fun theHudSwipeTutorialStoppedWhileItsFingerPushesTheHudPutsTheHudBack() {
        start { seen(*TUTORIALS) }
        val hud = run.app.view.screen.hud
        val tutorial = run.app.controller.getHud()
        // the HUD in its place: the first phase, whose finger pushes the HUD up now and then
        run.onGl { tutorial.start() }
        // Polls on the GL thread until the finger's push gives a non-zero drag offset, then stops
        // the tutorial in that same GL turn, so the stop happens in the middle of the push.
        assertTrue(run.runUntil { run.onGl { (hud.swipeController.dragOffset != 0f).also { if (it) tutorial.stop() } } })
        // Stopping resets the offset to exactly 0.
        assertEquals(0f, run.onGl { hud.swipeController.dragOffset }, 0f)
    }

    @Test
    fun aNewBulbPulsesOnTicks() {
        start { seen(*TUTORIALS) }
        run.onGl {
            val ticks = app.time.TimeSource()
            val bulb = app.hint.PulsingBulb(ticks)
            // A TimeSource is ticked by hand here, and one tick is enough for the bulb's tint to
            // change.
            ticks.tick(1)
            // the tint's blue, none before
            assertTrue(bulb.bulb.colorTransform!![2] > 0f)
        }
    }

    companion object {
        /**
         * The three flags that skip the first-run tutorials.
         */
        val TUTORIALS = arrayOf("time_swipe_tutorial_complete", "hud_swipe_down_done", "inspector_touch_done")
        /**
         * Absolute path of the coast landscape in the local server data, passed as the landscape
         * extra of a notification intent.
         */
        val LANDSCAPE: String = java.io.File("stubs/localserver/data/landscape/coast").absolutePath
    }
}
