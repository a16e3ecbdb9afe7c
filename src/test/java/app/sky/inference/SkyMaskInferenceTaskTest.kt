/*
 * Runs SkyMaskInferenceTask against the ServerTest server. One test sends a synthetic
 * sky-over-land photo and checks the mask it gets back. The other checks two failure paths: a
 * photo source that throws, and a server that refuses the request. Both failures are checked
 * through their error text and the entries recorded in Analytics.events.
 */
package app.sky.inference

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import platform.Analytics
import yo.host.ServerTest

@RunWith(RobolectricTestRunner::class)
class SkyMaskInferenceTaskTest : ServerTest() {
    @Test
    fun givesTheSkyMaskOfAResizedPhoto() {
        // Encodes a 2400 × 1200 image as a JPEG at quality 90; its top 400 rows are sky.
        val photo = ByteArrayOutputStream().also { skyOverLand(2400, 1200).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val task = run(SkyMaskInferenceTask { ByteArrayInputStream(photo) })
        val mask = BitmapFactory.decodeByteArray(task.getMaskBytes(), 0, task.getMaskBytes()!!.size)
        // The mask comes back scaled to 1920 wide with the 2:1 ratio kept, so 1200 rows become
        // 960.
        assertEquals(1920, mask.width)
        assertEquals(960, mask.height)
        // ushr 24 takes the alpha byte of an ARGB pixel. Row 100 lies in the sky band (the top
        // third, rows 0–319 of 960) and is opaque, while row 900 lies in the land and is
        // transparent.
        assertEquals(255, mask.getPixel(100, 100) ushr 24)
        assertEquals(0, mask.getPixel(100, 900) ushr 24)
        assertNotNull(task.getResult())
    }

    @Test
    fun aPhotoThatCantBeReadFailsAndTheServersRefusalIsLogged() {
        // The photo source throws an IOException, so the task fails while preparing the photo and
        // logs that cause.
        val unreadable = run(SkyMaskInferenceTask { throw IOException("no such photo") })
        assertEquals("Problem preparing photo for inference", unreadable.error!!.text)
        assertTrue(Analytics.events.contains("server_sky_inference_error {cause=preparingPhotoForInference}"))

        // Ten zero bytes are not an image. The server answers 400, no mask is produced, and the
        // status is logged as "s 400".
        val refused = run(SkyMaskInferenceTask(serverapi.ServerTaskParams(ByteArray(10))))
        assertNull(refused.getMaskBytes())
        assertTrue(Analytics.events.contains("server_sky_inference_error {cause=s 400}"))
    }

    /**
     * Idles the main looper every 5 ms until the task finishes, and fails with "timed out" after
     * 10 s.
     */
    private fun run(task: SkyMaskInferenceTask): SkyMaskInferenceTask {
        task.start()
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return task
    }

    companion object {
        /**
         * Blue sky over the upper third, green land under it.
         */
        fun skyOverLand(w: Int, h: Int): Bitmap =
            Bitmap.createBitmap(IntArray(w * h) { if (it / w < h / 3) 0xff4a90d9.toInt() else 0xff3c7a2b.toInt() }, w, h, Bitmap.Config.ARGB_8888)
    }
}
