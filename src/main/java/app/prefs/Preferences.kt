/*
 * Thin typed wrappers over one private SharedPreferences file named settings. Each access fetches
 * it anew from the application context. Writes go through apply, so they return at once while the
 * disk write happens in the background. Java callers reach the object through instance or the
 * static methods.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import app.platform.AppContext
import prefs.PrefKeys

/**
 * The app's settings, kept in its own SharedPreferences so they outlive the process. The other
 * stores keep theirs here too.
 */
object Preferences {
    @JvmField
    val instance: Preferences = this

    internal val store: SharedPreferences
        get() = AppContext.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = store.getBoolean(key, defaultValue)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = store.edit().putBoolean(key, value).apply()

    internal fun getLong(key: String, defaultValue: Long): Long = store.getLong(key, defaultValue)

    internal fun putLong(key: String, value: Long) = store.edit().putLong(key, value).apply()

    /**
     * Deletes the key, so later reads fall back to the caller's default.
     */
    internal fun remove(key: String) = store.edit().remove(key).apply()

    /**
     * When the selected location was last stored, 0 if never.
     */
    @JvmStatic
    fun getTimestamp(): Long = getLong("location_timestamp", 0L)

    @JvmStatic
    fun isPsiSuppressed(): Boolean = getBoolean("psi_suppressed", false)

    /**
     * Tutorial flags read false until something stores true under their keys.
     */
    @JvmStatic
    fun isSwipeTutorialSeen(): Boolean = getBoolean(PrefKeys.HUD_SWIPE_DOWN_DONE, false)

    @JvmStatic
    fun isTimeTutorialSeen(): Boolean = getBoolean(PrefKeys.TIME_SWIPE_TUTORIAL_COMPLETE, false)

    @JvmStatic
    fun isLocationTutorialSeen(): Boolean = getBoolean("location_tutorial_seen", false)

    @JvmStatic
    fun isWeatherTutorialSeen(): Boolean = getBoolean("weather_tutorial_seen", false)

    @JvmStatic
    fun isLandscapeTutorialSeen(): Boolean = getBoolean("landscape_tutorial_seen", false)
}
