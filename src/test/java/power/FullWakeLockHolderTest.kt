/*
 * Checks that FullWakeLockHolder counts its requests. Only the first request reports that it
 * acquired the lock. Only the release that matches the last open request lets the lock go, and any
 * release beyond that returns false.
 */
package power

import core.ThreadManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class FullWakeLockHolderTest {
    @Test
    fun onlyTheLastReleaseLetsTheLockGo() {
        // The context is set first, so the holder has an application to work from when the first
        // request arrives.
        ThreadManager.instance.setContext(RuntimeEnvironment.getApplication())
        assertTrue(FullWakeLockHolder.requestWakeLock())
        assertFalse(FullWakeLockHolder.requestWakeLock())
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertFalse(FullWakeLockHolder.releaseWakeLock())
        assertTrue(lock.isHeld)
        assertTrue(FullWakeLockHolder.releaseWakeLock())
        assertFalse(lock.isHeld)
        // A third release, after both requests are already matched, still returns false.
        assertFalse(FullWakeLockHolder.releaseWakeLock())
    }
}
