package app.wallpaper.landscape

import landscape.LandscapePanel
import yo.lib.gl.stage.LandscapeHost

/**
 * The HUD panel of the landscape host a wallpaper shows.
 */
class LandscapeHostPanel(val host: LandscapeHost) : LandscapePanel()
