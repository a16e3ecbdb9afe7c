/*
 * Checks ColorKiller on a one-row bitmap holding red, a near red across hue 0° from it, and blue.
 * Touching the red pixel sets to 0 every pixel whose colour lies within the range. A touch off the
 * bitmap returns false and leaves the copied pixels as they were.
 */
package yo.lib.skyeraser.colorkill

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorKillerTest {
    private val red = Color.rgb(255, 0, 30) // hue 353°: nearRed lies across 0° of the colour circle
    private val nearRed = Color.rgb(255, 30, 0)
    private val blue = Color.rgb(0, 0, 255)
    private val source = Bitmap.createBitmap(intArrayOf(red, nearRed, blue), 3, 1, Bitmap.Config.ARGB_8888)

    /** The result's pixels after a touch on the red pixel, with the range set first when given. */
    private fun killRed(range: Int?): List<Int> {
        val killer = ColorKiller(0)
        // A mutable copy, so untouched pixels keep their colours and getPixel shows which ones
        // were cleared.
        val result = source.copy(Bitmap.Config.ARGB_8888, true)
        killer.setSourceBitmap(source)
        killer.setResultBitmap(result)
        range?.let { killer.setRange(it) }
        // (0.5, 0.5) is the middle of pixel 0, the red one.
        assertTrue(killer.killColorAt(0.5f, 0.5f))
        return (0 until 3).map { result.getPixel(it, 0) }
    }

    @Test
    fun aTouchClearsTheTouchedColourAndThoseWithinTheRange() {
        assertEquals(listOf(0, 0, blue), killRed(null))
        assertEquals(listOf(0, 0, blue), killRed(50))
        // Red sits near 353° and the near red near 7°, about 14° apart across 0°. Range 2 keeps
        // the near red, while 50 and the default clear it.
        assertEquals(listOf(0, nearRed, blue), killRed(2))
    }

    @Test
    fun aTouchOutsideTheBitmapChangesNothing() {
        val killer = ColorKiller(0)
        val result = source.copy(Bitmap.Config.ARGB_8888, true)
        killer.setSourceBitmap(source)
        killer.setResultBitmap(result)
        assertFalse(killer.killColorAt(3f, 0f))
        assertFalse(killer.killColorAt(0f, -1f))
        assertEquals(listOf(red, nearRed, blue), (0 until 3).map { result.getPixel(it, 0) })
    }
}
