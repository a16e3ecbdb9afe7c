/*
 * Setters only store the value and set changed; listeners hear nothing until apply(), which
 * dispatches once for any number of changes made before it. Local times are derived from the UTC
 * time through the stored zone.
 */
package rs.lib.mp.time

import app.time.DateFormatter
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * A point in time in a time zone: live (now, moving on) or fixed. Changes are told through
 * onChange on apply().
 */
class Moment {
    private var timeZone = 0f
    private var changed = false

    /**
     * The fixed UTC time, null while live.
     */
    @JvmField
    var fixedTime: Long? = null

    @JvmField
    val onChange = Signal<Event>()

    fun getTimeZone(): Float = timeZone

    fun setTimeZone(zone: Float) {
        // Changing the zone of a fixed moment keeps its UTC time, so its local time moves.
        if (zone == timeZone) return
        timeZone = zone
        changed = true
    }

    fun isLive(): Boolean = fixedTime == null

    fun isFixed(): Boolean = fixedTime != null

    fun setLive() {
        if (isLive()) return
        fixedTime = null
        changed = true
    }

    /**
     * The UTC time.
     */
    fun getTime(): Long = fixedTime ?: DateFormatter.now()

    fun getLocalTime(): Long = DateFormatter.inZone(getTime(), timeZone)

    fun setTime(time: Long) {
        if (fixedTime == time) return
        fixedTime = time
        changed = true
    }

    fun setLocalTime(localTime: Long) = setTime(DateFormatter.fromZone(localTime, timeZone))

    /**
     * Moves the moment to the local day given, keeping its local time of day.
     */
    fun setLocalDay(localDay: Long) {
        val local = getLocalTime()
        // Adds the time of day, local minus the start of its day, to the start of localDay's day:
        // 10:30 on one day, moved to another, gives 10:30 on that day.
        setLocalTime(DateFormatter.dayStart(localDay) + local - DateFormatter.dayStart(local))
    }

    fun assign(other: Moment) {
        // == calls equals, so assigning from an equal moment changes nothing and the next apply()
        // stays silent.
        if (other == this) return
        timeZone = other.timeZone
        fixedTime = other.fixedTime
        changed = true
    }

    /**
     * Tells the listeners when the moment changed since the last apply.
     */
    fun apply() {
        if (!changed) return
        changed = false
        onChange.dispatch(Event.change())
    }

    fun update() = apply()

    /**
     * Tells the listeners that a live moment's time moved on.
     */
    fun tick() {
        // Marks a change without storing anything, since a live moment's time moves on by itself.
        changed = true
        apply()
    }

    /**
     * Two live moments in the same zone are equal, because both fixed times are null.
     */
    override fun equals(other: Any?): Boolean =
        other is Moment && other.timeZone == timeZone && other.fixedTime == fixedTime

    override fun hashCode(): Int = 31 * timeZone.hashCode() + (fixedTime?.hashCode() ?: 0)

    override fun toString(): String =
        "Moment(" + (if (isLive()) "live" else DateFormatter.format(getTime())) + ", timeZone=$timeZone)"
}
