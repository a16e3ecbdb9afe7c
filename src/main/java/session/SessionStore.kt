/*
 * settings() fetches the locationManager from AppContext on every call, while GeoState is one
 * object for the whole process.
 */
package session

import k9.AppContext
import location.AppSettings

/**
 * What the organizer reads of this run: the location settings and the geo location's state.
 */
object SessionStore {
    private val geoState = GeoState()

    fun settings(): AppSettings = AppContext.getInstance().model.locationManager

    fun geoState(): GeoState = geoState

    class GeoState {
        /**
         * The city the geo location was in when last seen, null before.
         */
        var lastCityId: String? = null

        /**
         * Returns the same value as the property, for callers that use a call.
         */
        fun lastCityId(): String? = lastCityId
    }
}
