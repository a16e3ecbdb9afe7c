package options

import app.prefs.Preferences
import config.Config

object LayoutOptions {
    /**
     * The wide layout of tablets and TVs.
     */
    fun isWide(): Boolean = !Config.isPhone

    /**
     * Whether the HUD part of this name shows; all do unless hidden.
     */
    fun isVisible(name: String): Boolean = Preferences.getBoolean("layout.$name.visible", true)
}
