/*
 * Keeps one reference-counted full wake lock for the whole app. The first requestWakeLock()
 * creates and acquires the system lock; later calls only raise the counter. Each releaseWakeLock()
 * lowers the counter, and the lock is released only when the counter reaches zero. Both calls
 * assert the main thread and share lockCount and wakeLock without other synchronisation.
 */
package power

import android.content.Context
import android.os.PowerManager

import thread.ThreadGuard

import n5.DebugLog
import core.ThreadManager

object FullWakeLockHolder {

    private val context: Context = ThreadManager.instance.context
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Number of outstanding requests; it never goes below zero.
     */
    private var lockCount = 0

    val isHeld: Boolean
        get() = wakeLock != null

    /**
     * Returns true only on the call that actually releases the system lock. Extra releases at zero
     * are logged and ignored.
     */
    fun releaseWakeLock(): Boolean {
        ThreadGuard.assertMainThread()
        val tag = "FullWakeLockHolder"
        if (lockCount == 0) {
            DebugLog.log(tag, "releaseWakeLock. NOT held")
            return false
        }
        lockCount--
        if (lockCount > 0) {
            DebugLog.log(tag, "releaseWakeLock: still held. Counter=$lockCount")
            return false
        }
        DebugLog.log(tag, "releaseWakeLock: releasing")
        // Non-null here, because a count above zero implies a request already stored the lock.
        checkNotNull(wakeLock).release()
        wakeLock = null
        return true
    }

    /**
     * Returns true only when this call created and acquired the system lock.
     */
    fun requestWakeLock(): Boolean {
        ThreadGuard.assertMainThread()
        val tag = "FullWakeLockHolder"
        lockCount++
        if (lockCount > 1) {
            DebugLog.log(tag, "requestWakeLock: already held. Counter=$lockCount")
            return false
        }
        DebugLog.log(tag, "requestWakeLock: creating lock")
        // The flags keep the screen fully on and turn it on when the lock is acquired; the lock is
        // held until released.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val l = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            context.packageName + ":FullWakeLockHolder"
        )
        l.acquire()
        wakeLock = l
        return true
    }
}
