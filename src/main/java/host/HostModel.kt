/*
 * Holds the app's location manager, built from the context the model is given.
 */
package host

import android.content.Context
import nd.LocationManager

/**
 * The app's model: the locations the user has chosen and what is known of them.
 */
class HostModel(context: Context) {
    @JvmField
    val locationManager = LocationManager(context)
}
