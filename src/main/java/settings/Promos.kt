/*
 * Thin reads and writes over Preferences, each keyed by an offer id plus a suffix.
 */
package settings

import app.prefs.Preferences
import prefs.PrefKeys

/**
 * The schedule of offers and guides. Their times count app launches, as GuideController compares
 * them with Settings.getLaunchCount(): an offer is due once the launch count reaches its time, and
 * a time of -1 turns it off. Each offer keeps its time, its reminder interval and whether it was
 * shown under its own id; FlagStore, GuideOptions and KeyValueStorage write the same keys.
 */
object Promos {
    /**
     * Launches until a reminder, before any doubling.
     */
    const val DEFAULT_INTERVAL = 10L

    /**
     * For an id x the keys are x.time, x.interval and x.shown.
     */
    internal fun timeKey(id: String) = "$id.time"

    internal fun intervalKey(id: String) = "$id.interval"

    internal fun shownKey(id: String) = "$id.shown"

    @JvmStatic
    fun isSupported(): Boolean = true

    /**
     * An unset time reads as 0, which by the rule above is reached from the first launch on.
     */
    @JvmStatic
    fun getTime(id: String): Long = Preferences.getLong(timeKey(id), 0L)

    @JvmStatic
    fun isShown(id: String): Boolean = Preferences.getBoolean(shownKey(id), false)

    /**
     * True once RANDOM_LANDSCAPE_OFFERED has been stored as true, false before that.
     */
    @JvmStatic
    fun isWidgetAvailable(): Boolean = Preferences.getBoolean(PrefKeys.RANDOM_LANDSCAPE_OFFERED, false)

    /**
     * When the sale window last started, in ms; 0 if never.
     */
    @JvmStatic
    fun getSaleCheckTime(): Long = Preferences.getLong("sale.check_time", 0L)

    /**
     * Writes the same key that getSaleCheckTime reads.
     */
    @JvmStatic
    fun saveLastShown(time: Long) = Preferences.putLong("sale.check_time", time)

    /**
     * Counts are widened to Long and stored under x.counter and x.counter_limit.
     */
    @JvmStatic
    fun setCounter(id: String, count: Int) = Preferences.putLong("$id.counter", count.toLong())

    @JvmStatic
    fun setCounterLimit(id: String, limit: Int) = Preferences.putLong("$id.counter_limit", limit.toLong())
}
