/*
 * Works out the local day's sunrise and sunset by sampling AstroModel.sunPosition. While enabled,
 * every moment change flags the day delta, but validate recomputes only when the local day changes
 * or no times exist yet, and then dispatches onChange.
 */
package app.moment

import app.time.DateFormatter
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * The day of the moment at the location: its sunrise and sunset, as local times (0 when the sun
 * does not rise or set that day).
 */
class DayModel(private val model: MomentModel) {
    class SunTimes(val sunriseTime: Long, val sunsetTime: Long)

    @JvmField
    val onChange = Signal<Event>()
    private var sunTimes: SunTimes? = null
    private var localDay = -1L
    private var enabled = false

    private val momentListener = EventListener<Event> {
        model.obtainDelta().day = true
    }

    /**
     * Throws IllegalStateException until a validate has stored times; sunTimes() is the nullable
     * form.
     */
    val sun: SunTimes
        get() = checkNotNull(sunTimes)

    fun sunTimes(): SunTimes? = sunTimes

    /**
     * Reads the astro model's moon phase, so it is only as current as that model's last validate.
     */
    fun isMoonGrowing(): Boolean = model.astro.moon.phase < 0.5

    fun setEnabled(b: Boolean) {
        if (enabled == b) return
        enabled = b
        if (b) model.moment.onChange.add(momentListener) else model.moment.onChange.remove(momentListener)
    }

    /**
     * Finds the times the sun's centre crosses -0.833 degrees (refraction and its radius) on the
     * moment's local day, in 10 minute steps.
     */
    fun validate() {
        val info = model.location.info ?: return
        val moment = model.moment
        val day = DateFormatter.dayStart(moment.getLocalTime())
        if (day == localDay && sunTimes != null) return
        localDay = day
        val start = DateFormatter.fromZone(day, moment.getTimeZone())
        var sunrise = 0L
        var sunset = 0L
        var previous = elevation(start, info.latitude, info.longitude)
        // Takes 145 samples, from start to start plus 24 hours. Only the first upward and the
        // first downward crossing are kept, and 0 remains where there is none, as in polar day or
        // night.
        for (i in 1..STEPS) {
            val time = start + i * STEP
            val e = elevation(time, info.latitude, info.longitude)
            if (previous < HORIZON && e >= HORIZON && sunrise == 0L) {
                // Linear interpolation back from this sample: a previous elevation of -1.833 and
                // an e of 0.167 place sunrise half a step, 5 minutes, before time.
                sunrise = time - ((e - HORIZON) / (e - previous) * STEP).toLong()
            } else if (previous >= HORIZON && e < HORIZON && sunset == 0L) {
                sunset = time - ((HORIZON - e) / (previous - e) * STEP).toLong()
            }
            previous = e
        }
        val zone = moment.getTimeZone()
        sunTimes = SunTimes(
            if (sunrise == 0L) 0L else DateFormatter.inZone(sunrise, zone),
            if (sunset == 0L) 0L else DateFormatter.inZone(sunset, zone)
        )
        onChange.dispatch(Event.change())
    }

    private fun elevation(time: Long, latitude: Double, longitude: Double): Double =
        AstroModel.sunPosition(time, latitude, longitude)[0]

    fun dispose() {
        setEnabled(false)
        // Also removes every onChange listener, not only this model's own.
        onChange.removeAll()
    }

    companion object {
        private const val HORIZON = -0.833
        private const val STEP = 10 * 60 * 1000L
        private const val STEPS = 24 * 6
    }
}
