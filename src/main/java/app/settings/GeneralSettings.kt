/*
 * Stores the inspector touch flag in the shared app preferences.
 */
package app.settings

import app.prefs.Preferences
import prefs.PrefKeys

object GeneralSettings {
    @JvmStatic
    fun setInspectorTouchDone(done: Boolean) = Preferences.putBoolean(PrefKeys.INSPECTOR_TOUCH_DONE, done)
}
