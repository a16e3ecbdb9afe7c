/*
 * A read-only accessor for one Preferences key.
 */
package settings

import app.prefs.Preferences

object Reminders {
    /**
     * When the last reminder was shown, in ms; 0 if never.
     */
    @JvmStatic
    fun getLastReminder(): Long = Preferences.getLong("last_reminder_time", 0L)
}
