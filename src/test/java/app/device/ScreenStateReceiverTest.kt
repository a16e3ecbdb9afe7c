/*
 * Checks that a screen-off and a screen-on broadcast each fire ScreenStateReceiver's screen event
 * once. Broadcasts are delivered on the main looper, so the looper is idled before the count is
 * checked.
 */
package app.device

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenStateReceiverTest {
    @Test
    fun firesOnScreenOnAndOff() {
        var fired = 0
        ScreenStateReceiver.getScreenEvent().add { fired++ }
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, fired)
    }
}
