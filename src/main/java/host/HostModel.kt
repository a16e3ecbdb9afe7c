package host

import android.content.Context
import nd.LocationManager

/**
 * The app's model: the locations the user has chosen and what is known of them.
 */
class HostModel(context: Context) {
    @JvmField
    val locationManager = LocationManager(context)

    val appSettings: LocationManager
        get() = locationManager

    fun locationIndex(): LocationManager = locationManager

    fun current(): LocationManager = locationManager

    fun getSettings(): LocationManager = locationManager

    fun getDefault(): LocationManager = locationManager

    fun getGeneralSettings(): LocationManager = locationManager
}
