/*
 * Drives the photo editor activity under Robolectric against the local server. It writes a 300 by
 * 150 JPEG from SkyMaskInferenceTaskTest.skyOverLand, opens EditorActivity on its file Uri, and
 * waits for the sky mask bytes. It then opens each editor through EditorLauncher on the activity's
 * fragment manager. For each one it checks the class and arguments of the fragment on top of the
 * editor container, and backs out to the sky editor. Last, a perspective editor is closed with its
 * done button, which finishes the activity with a landscape id whose saved mask is read back
 * through LandscapeTestHost.
 */
package yo.app.editor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.Button
import app.sky.inference.SkyMaskInferenceTaskTest
import editorfragments.BlurEditorFragment
import editorfragments.CropEditorFragment
import editorfragments.EditorPreview.PreviewMode
import editorfragments.ExtraEditorFragment
import editorfragments.HorizonLevelEditorFragment
import editorfragments.LevelEditorFragment
import editorfragments.PerspectiveEditorFragment
import editorfragments.SkyEditorFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.host.ServerTest
import yo.app.R
import yo.lib.gl.stage.LandscapeTestHost
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView

@RunWith(RobolectricTestRunner::class)
class EditorActivityTest : ServerTest() {
    @Test
    fun opensEachEditorWithItsArgumentsAndMakesAPhotoLandscapeWithItsSky() {
        val photo = File.createTempFile("photo", ".jpg")
        // The middle column (x 150) of this image is sampled again at the end, near its top row (y
        // 10) and near its bottom row (y 140).
        SkyMaskInferenceTaskTest.skyOverLand(300, 150).compress(Bitmap.CompressFormat.JPEG, 90, photo.outputStream())
        // setup() takes the activity through create, start and resume, so its first fragment is
        // already committed when this returns.
        val activity = Robolectric.buildActivity(EditorActivity::class.java, Intent().setData(Uri.fromFile(photo))).setup().get()
        val fm = activity.supportFragmentManager
        // The fragment now shown in the editor container; the !! makes an empty container fail the
        // test at once.
        fun top() = fm.findFragmentById(R.id.sky_eraser_fragment_container)!!
        // Packs class, save-on-exit, finish-on-exit and preview mode into one list, so a single
        // assertEquals compares all four; a missing preview_mode reads as -1, which the expected
        // lists use for editors without one.
        fun args() = top().requireArguments().run { listOf(top().javaClass, getBoolean("arg_save_on_exit"), getBoolean("arg_finish_on_exit"), getInt("preview_mode", -1)) }
        // Clicks the top editor's done button, then idles the main looper so the fragment pop or
        // activity finish it triggers has run before the caller asserts.
        fun done() {
            top().requireView().findViewById<Button>(R.id.editor_done)!!.performClick()
            idle()
        }
        // The sky editor's arguments are only checked once the activity holds mask bytes.
        waitUntil { activity.maskBytes != null }
        assertEquals(listOf(SkyEditorFragment::class.java, true, false, -1), args())

        // Each pair is a launcher call and the arguments its fragment must carry; the launchers'
        // boolean parameters are checked only through these resulting arguments.
        val editors = listOf(
            { EditorLauncher.showBlurEditor(fm, false, true, true, false) } to listOf(BlurEditorFragment::class.java, true, false, PreviewMode.MODE_BLUR.ordinal),
            { EditorLauncher.showCrop(fm, false, true, false) } to listOf(CropEditorFragment::class.java, false, false, PreviewMode.MODE_CROP.ordinal),
            { EditorLauncher.showStraighten(fm, false, true) } to listOf(ExtraEditorFragment::class.java, false, false, -1),
            { EditorLauncher.showHorizonLevelEditor(fm, true) } to listOf(HorizonLevelEditorFragment::class.java, false, true, PreviewMode.MODE_HORIZON_LEVEL.ordinal),
            { EditorLauncher.showLevel(fm, true) } to listOf(LevelEditorFragment::class.java, false, true, -1)
        )
        for ((show, expected) in editors) {
            // Each editor is opened on top of the sky editor, so back must pop exactly that one
            // fragment.
            show()
            idle()
            assertEquals(expected, args())
            // back returns to the sky eraser
            activity.onBackPressed()
            idle()
            assertTrue(top() is SkyEditorFragment)
        }
        // Without finish-on-exit, done only pops back to the sky editor and the activity keeps
        // running.
        EditorLauncher.showBlurEditor(fm, false, true, false, false)
        idle()
        done()
        assertTrue(top() is SkyEditorFragment)
        assertFalse(activity.isFinishing)

        // Expected: save and finish both set, no preview mode; its done ends the activity with
        // RESULT_OK.
        EditorLauncher.showPerspectiveEditor(fm, false, true, true, true)
        idle()
        assertEquals(listOf(PerspectiveEditorFragment::class.java, true, true, -1), args())
        done()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result intent carries the id of the landscape just saved, which is what the next
        // host opens.
        val id = shadowOf(activity).resultIntent.getStringExtra("selectedLandscapeId")!!

        // ushr 24 keeps only the alpha byte of an ARGB pixel, e.g. 0xFF000000 ushr 24 = 255, so
        // the mask must be fully opaque near the top and fully clear near the bottom of the middle
        // column.
        val view = LandscapeTestHost("2024-07-15T12:00:00Z").open(id).view as PhotoLandscapeView
        assertTrue(view.wantSky)
        assertEquals(255, view.maskBitmap8!!.getPixel(150, 10) ushr 24)
        assertEquals(0, view.maskBitmap8!!.getPixel(150, 140) ushr 24)
    }

    /**
     * Runs every task queued on the main looper, including fragment transactions the launchers and
     * back press commit.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
