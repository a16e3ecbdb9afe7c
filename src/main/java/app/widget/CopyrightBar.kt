package app.widget

import app.landscape.LandscapeScreen

/**
 * The landscape screen's copyright bar, made with the screen once it is preloaded.
 */
class CopyrightBar(private val screen: LandscapeScreen)
