/*
 * Reads the last known fix from the system location service; prepare and stop only flip isActive,
 * which lastPosition does not read.
 */
package nd

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location

/**
 * The device's position, as its location providers last knew it.
 */
class GeoLocator(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
    var isActive = false
        private set

    fun prepare() {
        isActive = true
    }

    fun stop() {
        isActive = false
    }

    /**
     * The newest known position, null when there is none or no permission for it.
     */
    @SuppressLint("MissingPermission")
    fun lastPosition(): Location? = try {
        // Only enabled providers count, and the fix with the latest time wins; without location
        // permission, the SecurityException gives null.
        manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (e: SecurityException) {
        null
    }
}
