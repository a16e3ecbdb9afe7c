/*
 * Drives VerticalStick on Robolectric's main looper clock to check that its view swings to the set
 * offset, lands within 2 degrees of it and then stops moving.
 */
package app.stick

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObject

@RunWith(RobolectricTestRunner::class)
class VerticalStickTest {
    @Test
    fun swingsToItsOffsetAndSettles() {
        val view = DisplayObject()
        val stick = VerticalStick(view)
        stick.setOffset(30f)
        // Sixty seconds of simulated time runs the swing that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        val settled = view.rotation
        // The view's rotation is in radians; an offset of 30 should settle within 2 degrees of
        // 30°.
        assertEquals(30.0, Math.toDegrees(settled.toDouble()), 2.0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Ten more seconds leave the rotation exactly unchanged, so the motion has stopped rather
        // than still oscillating.
        assertEquals(settled, view.rotation, 0f)
        stick.dispose()
    }
}
