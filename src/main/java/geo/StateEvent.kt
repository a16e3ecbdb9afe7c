/*
 * Carries a location change with extra flags for weather, icons and ready. toString prints the
 * inherited all, idChanged and infoChanged together with weather, but leaves out icons and ready.
 */
package geo

import locationdata.LocationDelta

/**
 * A location's change, as its onChange tells it; weather is set when its weather changed.
 */
class StateEvent : LocationDelta() {
    @JvmField
    var weather = false
    @JvmField
    var icons: Any? = null
    /**
     * The location's info is known.
     */
    @JvmField
    var ready = false

    override fun toString(): String = "all=$all, idChanged=$idChanged, infoChanged=$infoChanged, weather=$weather"
}
