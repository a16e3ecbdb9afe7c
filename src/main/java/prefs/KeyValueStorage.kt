package prefs

import app.prefs.Preferences
import settings.Promos

/**
 * An offer's reminder interval and time, under the keys of Promos.
 */
object KeyValueStorage {
    @JvmStatic
    fun getLong(id: String): Long = Preferences.getLong(Promos.intervalKey(id), Promos.DEFAULT_INTERVAL)

    @JvmStatic
    fun setLong(id: String, interval: Long) = Preferences.putLong(Promos.intervalKey(id), interval)

    @JvmStatic
    fun setTime(id: String, time: Long) = Preferences.putLong(Promos.timeKey(id), time)

    /**
     * Forgets the interval, so the next reminder starts from the default one again.
     */
    @JvmStatic
    fun remove(id: String) = Preferences.remove(Promos.intervalKey(id))
}
