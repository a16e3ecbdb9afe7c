package options

import app.prefs.Preferences
import settings.Settings

object AppOptions {
    fun setBoolean(key: String, value: Boolean) = Preferences.putBoolean(key, value)

    /**
     * The time of the offer schedule (see Promos): the launch count.
     */
    fun getCurrentTime(): Long = Settings.getLaunchCount()
}
