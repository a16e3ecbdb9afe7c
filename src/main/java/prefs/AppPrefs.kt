package prefs

import app.prefs.Preferences
import settings.Settings

object AppPrefs {
    internal const val LANDSCAPE_ID = "landscape_id"

    @JvmStatic
    fun wasLandscapeSelected(): Boolean = Preferences.store.contains(LANDSCAPE_ID)

    @JvmStatic
    fun getLaunchCount(): Long = Settings.getLaunchCount()

    @JvmStatic
    fun getString(key: String): String? = Preferences.store.getString(key, null)
}
