package options

import prefs.LicenseState

object AdOptions {
    fun isAdFree(): Boolean = LicenseState.isUnlimited()

    /**
     * No ad service serves banners in this build.
     */
    fun isBannerAdVisible(): Boolean = false
}
