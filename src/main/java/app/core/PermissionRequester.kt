/*
 * prepare and activate gate refresh through one flag; refresh pushes a value to the location
 * manager only after activate.
 */
package app.core

import android.Manifest
import android.content.Context
import k9.AppContext
import platform.NetworkUtils

/**
 * Keeps the location manager told whether location can be used. It is prepared before the first
 * permission request and, once active, each refresh reads the permission and location setting.
 */
class PermissionRequester(private val context: Context) {
    private var active = false

    /**
     * Also turns an active requester off again, so refresh is ignored until the next activate.
     */
    fun prepare() {
        active = false
    }

    fun isActive(): Boolean = active

    fun activate() {
        active = true
    }

    fun refresh() {
        if (!active) return
        // Reports granted only when location is switched on and fine-location permission is held;
        // if either is missing, false is sent.
        AppContext.getInstance().model.locationManager.setLocationPermissionGranted(
            NetworkUtils.isLocationEnabled(context) && NetworkUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        )
    }
}
