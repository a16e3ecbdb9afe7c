package options

import app.prefs.Preferences

object OptionsWallpaper {
    fun isXPanEnabled(): Boolean = Preferences.getBoolean("wallpaper.x_pan", true)

    fun isPivotEnabled(): Boolean = Preferences.getBoolean("wallpaper.pivot", true)

    fun isParallaxEnabled(): Boolean = Preferences.getBoolean("wallpaper.parallax", true)
}
