package prefs

import app.prefs.Preferences
import settings.Settings

object OfferTracker {
    /**
     * The time of the offer schedule (see settings.Promos): the launch count.
     */
    @JvmStatic
    fun now(): Long = Settings.getLaunchCount()

    /**
     * The release whose update was last offered.
     */
    object Store {
        @JvmStatic
        fun save(versionCode: Long) = Preferences.putLong("update_offer_version", versionCode)

        @JvmStatic
        fun getLastVersion(): Long = Preferences.getLong("update_offer_version", 0L)
    }
}
