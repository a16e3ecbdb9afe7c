/*
 * Reports premium access straight from LicenseState's unlimited flag.
 */
package settings

import prefs.LicenseState

object Subscriptions {
    @JvmStatic
    fun isPremium(): Boolean = LicenseState.isUnlimited()
}
