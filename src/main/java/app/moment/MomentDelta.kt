/*
 * Records which parts of a MomentModel changed since its last validation, together with the
 * location state event that caused the change, if any.
 */
package app.moment

import geo.StateEvent

class MomentDelta {
    @JvmField var all = false
    @JvmField var weatherState: StateEvent? = null
    @JvmField var moment = false
    @JvmField var weather = false
    @JvmField var astro = false
    @JvmField var day = false

    /**
     * Lists the flags one per line and leaves out weatherState.
     */
    override fun toString(): String {
            var s = "all=${all}\n"

            s += "weather=${weather}\n"

            s +="moment=${moment}\n"

            s += "astro=${astro}\n"

            s += "day=$day"

            return s
    }

}
