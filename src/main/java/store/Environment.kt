/*
 * Holds the sun elevation and the local month and day that LandscapeStore sets on each update, and
 * derives night, day and the seasonal parts from them.
 */
package store

import time.HourOfDay

/**
 * Time of day, night and the special periods of the year for a landscape context.
 */
class Environment {
    val time = HourOfDay()
    val state: Environment
        get() = this
    val transition = Transition()
    /**
     * Starts at 90, so the context counts as day before the first update.
     */
    var sunElevation = 90f
    private var month = 1
    private var day = 1

    /**
     * Night is strictly below -6°; exactly -6° still counts as day.
     */
    fun isNight(): Boolean = sunElevation < NIGHT_ELEVATION

    fun isDay(): Boolean = !isNight()

    /**
     * Part 1 is the Halloween week, part 2 the New Year fortnight.
     */
    fun isPartActive(part: Int): Boolean = when (part) {
        // Ranges wrap across month ends; part 2 holds for 24 to 31 December and 1 to 7 January,
        // which includes the initial date of 1 January.
        1 -> month == 10 && day >= 25 || month == 11 && day <= 1
        2 -> month == 12 && day >= 24 || month == 1 && day <= 7
        else -> false
    }

    /**
     * Expects a 1-based month, as Moments.localDate provides.
     */
    fun setDate(month: Int, day: Int) {
        this.month = month
        this.day = day
    }

    /**
     * Progress of a time change being animated, 0 when none is.
     */
    class Transition {
        fun getProgress(): Float = 0f
    }

    companion object {
        const val NIGHT_ELEVATION = -6f
    }
}
