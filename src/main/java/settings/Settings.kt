/*
 * Named accessors over Preferences and the installed package: flags read with a default of false,
 * some of them stored negated, and install times taken from PackageManager.
 */
package settings

import app.platform.AppContext
import app.prefs.Preferences
import app.time.DateFormatter
import platform.NetworkUtils
import prefs.PrefKeys

object Settings {
    /**
     * When the alarm clock guide last checked, in ms; 0 to check again.
     */
    @JvmField
    val alarmCheck = Stamp("alarm_check_time")

    /**
     * Reads and writes one Long under its key, giving 0 when the key is unset.
     */
    class Stamp(private val key: String) {
        fun get(): Long = Preferences.getLong(key, 0L)

        fun set(time: Long) = Preferences.putLong(key, time)
    }

    /**
     * A getter, so PackageManager is asked again on every access, here by isFreshInstall and
     * isFirstDay.
     */
    private val packageInfo
        get() = AppContext.getContext().let { it.packageManager.getPackageInfo(it.packageName, 0) }

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = Preferences.getBoolean(key, defaultValue)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = Preferences.putBoolean(key, value)

    @JvmStatic
    fun getLaunchCount(): Long = Preferences.getLong(PrefKeys.LAUNCH_COUNT, 0L)

    /**
     * Asks NetworkUtils, not Preferences, for the installed version code.
     */
    @JvmStatic
    fun getVersionCode(): Int = NetworkUtils.getInstalledVersionCode(AppContext.getContext())

    /**
     * hasSeenIntro and isInspectorDone read the time tutorial and swipe tutorial flags kept by
     * Preferences.
     */
    @JvmStatic
    fun hasSeenIntro(): Boolean = Preferences.isTimeTutorialSeen()

    @JvmStatic
    fun isInspectorDone(): Boolean = Preferences.isSwipeTutorialSeen()

    @JvmStatic
    fun hasSeenInspectorTutorial(): Boolean = getBoolean(PrefKeys.INSPECTOR_TOUCH_DONE, false)

    @JvmStatic
    fun hasSeenWelcome(): Boolean = getBoolean("welcome_seen", false)

    @JvmStatic
    fun hasSeenPhotoGuide(): Boolean = getBoolean("photo_guide_seen", false)

    @JvmStatic
    fun hasSeenRateDialog(): Boolean = getBoolean("rate_dialog_seen", false)

    /**
     * True until "rated" is stored as true.
     */
    @JvmStatic
    fun isNotRated(): Boolean = !getBoolean("rated", false)

    @JvmStatic
    fun isMigrationDone(): Boolean = getBoolean("migration_done", false)

    /**
     * The key is stored negated: it holds whether the warning is hidden.
     */
    @JvmStatic
    fun isExternalStorageWarningEnabled(): Boolean = !getBoolean("external_storage_warning_hidden", false)

    /**
     * Writes the same key that isExternalStorageWarningEnabled reads and negates.
     */
    @JvmStatic
    fun setWarningHidden(hidden: Boolean) = putBoolean("external_storage_warning_hidden", hidden)

    /**
     * Installed and never updated since.
     */
    @JvmStatic
    fun isFreshInstall(): Boolean = packageInfo.let { it.firstInstallTime == it.lastUpdateTime }

    /**
     * The app was installed today.
     */
    @JvmStatic
    fun isFirstDay(): Boolean = DateFormatter.isToday(packageInfo.firstInstallTime)
}
