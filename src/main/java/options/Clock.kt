package options

import app.prefs.Preferences
import settings.Settings

/**
 * The offer schedule's clock (see Promos), and when each permission prompt was last shown.
 */
object Clock {
    @JvmField
    val backgroundLocation = Prompt("background_location_prompt")

    @JvmField
    val migration = Prompt("migration_prompt")

    /**
     * Whether offers are held back; nothing holds them in this build.
     */
    @JvmStatic
    fun isBlocked(): Boolean = false

    /**
     * The launch count.
     */
    @JvmStatic
    fun now(): Long = Settings.getLaunchCount()

    class Prompt(private val key: String) {
        /**
         * When the prompt was last shown, in ms.
         */
        fun getTime(): Long = Preferences.getLong("$key.time", 0L)

        fun setTime(time: Long) = Preferences.putLong("$key.time", time)

        /**
         * Whether the prompt may show again; setState(false) stops it for good.
         */
        fun isEnabled(): Boolean = Preferences.getBoolean("$key.enabled", true)

        fun setState(enabled: Boolean) = Preferences.putBoolean("$key.enabled", enabled)
    }
}
