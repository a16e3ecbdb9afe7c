/*
 * Ties a ThreadController to the Android main looper: posts go to a Handler on it, and a thread
 * counts as this one when its looper is the main looper.
 */
package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import core.Callback

class MainThreadController : ThreadController() {
    private val handler = Handler(Looper.getMainLooper())

    override fun post(callback: Callback) {
        handler.post { callback.run() }
    }

    override fun postDelayed(callback: Callback, delayMs: Long) {
        handler.postDelayed({ callback.run() }, delayMs)
    }

    override fun isCurrentThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}
