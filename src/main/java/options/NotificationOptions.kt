package options

import app.platform.AppContext
import app.prefs.Preferences
import platform.NetworkUtils

object NotificationOptions {
    fun isTemperatureEnabled(): Boolean = Preferences.getBoolean("temperature_notification", true)

    fun isDisabledBySystem(): Boolean = !NetworkUtils.areNotificationsEnabled(AppContext.getContext())
}
