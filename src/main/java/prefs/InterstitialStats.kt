package prefs

import app.prefs.Preferences
import app.time.DateFormatter

/**
 * When full-screen offers were shown, in ms; 0 if never.
 */
object InterstitialStats {
    fun markDisplayed() = Preferences.putLong("interstitial.display_time", DateFormatter.now())

    fun lastDisplayTime(): Long = Preferences.getLong("interstitial.display_time", 0L)

    fun markYoInterstitialShown() = Preferences.putLong("interstitial.own_time", DateFormatter.now())

    /**
     * When "buy unlimited" was last offered.
     */
    fun buyUnlimitedTime(): Long = Preferences.getLong("interstitial.own_time", 0L)
}
