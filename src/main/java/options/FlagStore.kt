package options

import app.prefs.Preferences
import settings.Promos

/**
 * An offer's time, interval and shown flag, under the keys of Promos.
 */
object FlagStore {
    /**
     * The offer's delay, its reminder interval as setDelay keeps it.
     */
    @JvmStatic
    fun getLong(id: String): Long = Preferences.getLong(Promos.intervalKey(id), Promos.DEFAULT_INTERVAL)

    @JvmStatic
    fun setLong(id: String, time: Long) = Preferences.putLong(Promos.timeKey(id), time)

    @JvmStatic
    fun setDelay(id: String, interval: Long) = Preferences.putLong(Promos.intervalKey(id), interval)

    @JvmStatic
    fun setFlag(id: String) = Preferences.putBoolean(Promos.shownKey(id), true)

    @JvmStatic
    fun isSet(id: String): Boolean = Promos.isShown(id)
}
