package wallpaper

import landscape.LandscapeDialog

/**
 * The wallpaper's panel over the landscape.
 */
open class WallpaperPanel : LandscapeDialog()
