package prefs

import app.platform.AppContext
import app.prefs.Preferences
import platform.NetworkUtils
import settings.Settings

object GeneralOptions {
    fun activitySessionCount(): Int = Settings.getLaunchCount().toInt()

    /**
     * Keeps the landscape chosen by hand, so it opens again next time.
     */
    fun rememberLandscape(landscapeId: String) = Preferences.store.edit().putString(AppPrefs.LANDSCAPE_ID, landscapeId).apply()

    /**
     * Shaking the device changes the landscape.
     */
    fun isAccelerometerEnabled(): Boolean = Preferences.getBoolean("accelerometer", false)

    /**
     * The version code of the app's previous run; on a first install, this version's.
     */
    fun previousVersionCode(): Int =
        Preferences.getLong("previous_version_code", NetworkUtils.getInstalledVersionCode(AppContext.getContext()).toLong()).toInt()

    fun isDigestUpgradeDone(): Boolean = Preferences.getBoolean("digest_upgrade_done", false)

    fun setDigestUpgradeDone() = Preferences.putBoolean("digest_upgrade_done", true)

    fun isRegionsUpgradeDone(): Boolean = Preferences.getBoolean("regions_upgrade_done", false)

    fun setRegionsUpgradeDone() = Preferences.putBoolean("regions_upgrade_done", true)

    fun isCompactHud(): Boolean = Preferences.getBoolean("compact_hud", false)

    fun isBottomMenuHidden(): Boolean = Preferences.getBoolean("bottom_menu_hidden", false)

    fun isWelcomeBannerEnabled(): Boolean = Preferences.getBoolean("welcome_banner", true)
}
