package landscape

/**
 * The landscape's panel in the HUD.
 */
open class LandscapePanel : LandscapeDialog()
