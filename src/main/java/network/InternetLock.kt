package network

import app.prefs.Preferences

/**
 * The user's choice to keep the app off the internet.
 */
object InternetLock {
    fun isEnabled(): Boolean = Preferences.getBoolean("internet_lock", false)
}
