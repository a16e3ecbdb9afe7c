/*
 * Asks NetworkUtils on every call whether the app's notifications are enabled.
 */
package settings

import app.platform.AppContext
import platform.NetworkUtils

object Notifications {
    @JvmStatic
    fun canNotify(): Boolean = NetworkUtils.areNotificationsEnabled(AppContext.getContext())
}
