/*
 * The location permissions the app requests, fine first, then coarse.
 */
package app.permissions

import android.Manifest

object PermissionList {
    @JvmStatic
    fun get(): Array<String> = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}
