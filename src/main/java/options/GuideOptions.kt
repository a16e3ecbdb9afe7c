package options

import app.prefs.Preferences
import prefs.PrefKeys
import settings.Promos

/**
 * Guide offers, under the keys of Promos.
 */
object GuideOptions {
    fun markLandscapeOffered(landscapeId: String) = Preferences.putBoolean(Promos.shownKey(landscapeId), true)

    fun setRandomLandscapeOffered(offered: Boolean) = Preferences.putBoolean(PrefKeys.RANDOM_LANDSCAPE_OFFERED, offered)

    fun getInterval(id: String): Long = Preferences.getLong(Promos.intervalKey(id), Promos.DEFAULT_INTERVAL)

    fun setInterval(id: String, interval: Long) = Preferences.putLong(Promos.intervalKey(id), interval)

    fun setNextTime(id: String, time: Long) = Preferences.putLong(Promos.timeKey(id), time)
}
