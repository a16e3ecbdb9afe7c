/*
 * Tests the landscape organizer inside the running app: opening it with a result handler,
 * scrolling to and choosing a landscape, back navigation, and speed dial actions. It also covers
 * results that arrive before the app is ready or across recreation. Before each test, the coast
 * landscape is copied into the app's files and six empty photo folders are made, so the Downloaded
 * and My photos categories have entries. The home is set in @Before, but each test starts the app
 * itself, because one test must act before startup completes.
 */
package app.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.nativeload.IntentResultHandler
import app.platform.AppContext
import ca.CategoriesFragment
import com.leinardi.android.speeddial.FabWithLabelView
import com.leinardi.android.speeddial.SpeedDialView
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import landscape.LandscapeIdUtils
import model.LandscapeOrganizerViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import standin.gl.ShadowGlSurfaceView
import yo.activity.AppRun
import yo.host.ServerTest
import yo.app.R
import yo.app.editor.EditorActivity
import yo.host.ui.landscape.LandscapeOrganizerFragment

@RunWith(RobolectricTestRunner::class)
class LandscapeOrganizerTest : ServerTest() {
    private lateinit var run: AppRun
    /**
     * The landscape id form of coast, as returned in selectedLandscapeId.
     */
    private val coast = LandscapeIdUtils.toLandscapeId("coast")
    /**
     * The last intent the organizer handed back; it stays null when nothing was chosen.
     */
    private var result: Intent? = null

    @Before
    fun start() {
        // Copying with overwrite set to true lets the copy succeed when the target files already
        // exist.
        File("stubs/localserver/data/landscape/coast").copyRecursively(File(AppContext.getContext().filesDir, "landscape/coast"), true)
        for (i in 1..6) File(AppContext.getContext().filesDir, "landscape/photo/p$i").mkdirs()
        run = AppRun().home("2643743", "London", "Europe/London")
    }

    @After
    fun finish() {
        run.finish()
    }

    private val main: MainFragment
        get() = run.activity.getMainFragment()

    private fun organizer(): LandscapeOrganizerFragment? =
        main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?

    private fun viewModel() = ViewModelProviders.of(organizer()!!).get(LandscapeOrganizerViewModel::class.java)

    private fun list(): RecyclerView = organizer()!!.requireView().findViewById(R.id.list)!!

    private fun open(args: Bundle? = null) {
        main.landscapeController.openLandscapeOrganizer(args, object : IntentResultHandler() {
            override fun handle(intent: Intent) {
                result = intent
            }
        })
        // Opening counts as done once the fragment is visible and the list has a ConcatAdapter
        // with at least one row.
        assertTrue(run.runUntil { organizer()?.isVisible == true && list().adapter is ConcatAdapter && list().childCount > 0 })
    }

    private fun startApp() {
        run.start()
        assertTrue(run.runUntil(60000) { run.isStarted() })
    }

    /**
     * Maps a landscape id to its adapter position. Row 0 is the location row, and each category is
     * a header followed by its items. For example, if the first category has 3 items, its header
     * is at 1, its items at 2 to 4, and the next header at 5.
     */
    private fun position(landscapeId: String): Int {
        var position = 1
        for (category in viewModel().categories.value!!) {
            val index = category.items.indexOfFirst { it.landscapeId == landscapeId }
            if (index != -1) return position + 1 + index
            position += 1 + category.items.size
        }
        // Returns -1 when no category holds the id.
        return -1
    }

    @Test
    fun organizerListsScrollsToTheLandscapeAndTheAppShowsTheChosenOne() {
        // Not the random landscape, which the server may pick as the coast by itself.
        k9.AppContext.getInstance().landscapeRepository.setGlobalLandscapeId(host.LandscapeRepository.NATIVE_LANDSCAPE_ID)
        startApp()
        val lastPhoto = File(AppContext.getContext().filesDir, "landscape/photo/p6").absolutePath
        // p6 is the last photo, so the organizer has to scroll down to reach it.
        open(Bundle().apply { putString("extra_scroll_to_landscape", lastPhoto) })
        val titles = viewModel().categories.value!!.map { it.title }
        assertEquals(listOf("Landscapes", "Downloaded", "My photos"), titles)
        val target = position(lastPhoto)
        assertTrue(run.runUntil { list().findViewHolderForAdapterPosition(target) != null })
        // A first visible position above 0 shows that the list really scrolled.
        assertTrue((list().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0)

        list().scrollToPosition(position(coast))
        assertTrue(run.runUntil { list().findViewHolderForAdapterPosition(position(coast)) != null })
        list().findViewHolderForAdapterPosition(position(coast))!!.itemView.performClick()
        // Clicking the coast row returns its id to the handler and hides the organizer; the GL
        // view then loads the coast directory.
        assertEquals(coast, result!!.getStringExtra("selectedLandscapeId"))
        assertTrue(organizer()!!.isHidden)
        val dir = LandscapeIdUtils.getLandscapeDir("coast")
        // Loading on the GL thread can take a while, hence the 30 s limit.
        assertTrue(run.runUntil(30000) { run.onGl { run.app.view.landscapeHost.landscape.info?.id } == dir })
    }

    @Test
    fun backClosesTheCategoryThenTheOrganizer() {
        startApp()
        open()
        list().scrollToPosition(0)
        assertTrue(run.runUntil { list().findViewHolderForAdapterPosition(1) != null })
        // Row 0 shows the name of the home location.
        assertEquals("London", list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.text)!!.text)
        // The more control on the first category's header opens CategoriesFragment inside the
        // organizer.
        list().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.more)!!.performClick()
        val categories = organizer()!!.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment)
        assertTrue(categories is CategoriesFragment)
        // The first back press closes only the categories. The second hides the organizer without
        // giving a result and without finishing the activity.
        run.activity.onBackPressed()
        assertNull(organizer()!!.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment))
        assertTrue(organizer()!!.isVisible)
        run.activity.onBackPressed()
        assertTrue(organizer()!!.isHidden)
        assertNull(result)
        assertFalse(run.activity.isFinishing)
        open()
        // handleBackPress reports that it used the press to hide the open organizer.
        assertTrue(main.landscapeController.handleBackPress())
        assertTrue(organizer()!!.isHidden)
    }

    @Test
    fun eachChosenLandscapesWaitEnds() {
        startApp()
        open()
        // Two photos, neither of them shown: each result shows a wait.
        fun photo(name: String) = File(AppContext.getContext().filesDir, "landscape/photo/$name").absolutePath
        viewModel().selectLandscapeId(photo("p1"))
        // The GL thread shows the first wait; the organizer gives a second result before the main
        // thread ends the first.
        shadowOf(Shadow.extract<ShadowGlSurfaceView>(run.app.view.glSurface).glLooper).idle()
        // Keeps the wait task of the first selection before a second selection replaces the
        // controller's field.
        val first = main.landscapeController.waitScreenTask
        // Reopens the organizer and chooses p2 while the first wait is still showing; the first
        // wait must still finish.
        main.landscapeController.openLandscapeOrganizer(null, null)
        main.childFragmentManager.executePendingTransactions()
        viewModel().selectLandscapeId(photo("p2"))
        assertTrue(run.runUntil { first.isFinished })
    }

    @Test
    fun aPlaceInACityIsShownAsTheCity() {
        // A place with its own id and name that belongs to a city; the location row must show
        // London, the city, not the place's name.
        val place = """{"id":"p1","name":"Heathrow","timeZoneId":"Europe/London","cityId":"2643743"}"""
        // Set as home before startup, replacing the home set in @Before.
        k9.AppContext.getInstance().model.locationManager.updateHomeLocation(location.LocationInfo(Json.parseToJsonElement(place).jsonObject))
        startApp()
        open()
        list().scrollToPosition(0)
        assertTrue(run.runUntil { list().findViewHolderForAdapterPosition(0) != null })
        assertEquals("London", list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.text)!!.text)
    }

    @Test
    fun speedDialActionsReachTheViewModel() {
        startApp()
        open()
        val dial = run.activity.findViewById<SpeedDialView>(R.id.speedDial)!!
        // Opens the dial, clicks the action with the given id, and checks that the dial closed
        // again.
        fun action(id: Int) {
            dial.mainFab.performClick()
            assertTrue(dial.isOpen)
            (0 until dial.childCount).map { dial.getChildAt(it) }.filterIsInstance<FabWithLabelView>()
                .first { it.speedDialActionItem.id == id }.fab.performClick()
            assertFalse(dial.isOpen)
        }
        // Action 0 picks content. The chosen photo goes to EditorActivity, and the editor's result
        // reaches the organizer's handler.
        action(0)
        val pick = shadowOf(run.activity).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val photo = Uri.parse("content://photos/1")
        shadowOf(run.activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))
        val editor = shadowOf(run.activity).nextStartedActivity
        assertEquals(EditorActivity::class.java.name, editor.component!!.className)
        assertEquals(photo, editor.data)
        shadowOf(run.activity).receiveResult(editor, Activity.RESULT_OK, Intent().putExtra("selectedLandscapeId", coast))
        assertEquals(coast, result!!.getStringExtra("selectedLandscapeId"))
        // Reopened before the remaining actions.
        open()
        // Action 1 starts an image capture, and action 2 opens the categories fragment.
        action(1)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(run.activity).nextStartedActivity.action)
        action(2)
        assertTrue(organizer()!!.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment) is CategoriesFragment)
    }

    @Test
    fun aVisibleOrganizerIsHiddenOnRecreationAndShownAgainOnceTheAppIsReady() {
        startApp()
        open()
        // Recreating with the organizer open hides it and sets a pending reopen, which is cleared
        // once the app has started again and the organizer shows.
        run.controller.recreate()
        assertTrue(organizer()!!.isHidden)
        assertTrue(main.landscapeController.pendingReopen)
        assertTrue(run.runUntil(60000) { run.isStarted() && organizer()!!.isVisible })
        assertFalse(main.landscapeController.pendingReopen)
    }

    @Test
    fun aLandscapeChosenBeforeTheAppIsReadyIsAppliedOnceItIs() {
        // Starts without waiting, so the choice below is made before the app is ready.
        run.start()
        main.landscapeController.openLandscapeOrganizer(null, object : IntentResultHandler() {
            override fun handle(intent: Intent) {
                result = intent
            }
        })
        // Commits the organizer's transaction now, so that its view model exists.
        main.childFragmentManager.executePendingTransactions()
        assertFalse(main.isAppReady())
        viewModel().selectLandscapeId(coast)
        // The choice is held as a pending result and is delivered only once the app is ready,
        // after which the pending result is cleared.
        assertNotNull(main.landscapeController.pendingResult)
        assertNull(result)
        assertTrue(run.runUntil(60000) { run.isStarted() && result != null })
        assertNull(main.landscapeController.pendingResult)
        assertEquals(coast, result!!.getStringExtra("selectedLandscapeId"))
    }
}
