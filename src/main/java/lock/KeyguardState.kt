/*
 * Reads the keyguard state from the system service on each call, so the answer is never cached.
 */
package lock

import android.app.KeyguardManager
import android.content.Context
import app.platform.AppContext

object KeyguardState {
    /**
     * Whether the device's lock screen is showing.
     */
    @JvmStatic
    fun isLocked(): Boolean = (AppContext.getContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
}
