/*
 * Builds the tablet wallpaper with the dark glass alone in root; its alpha is set once on build
 * and its size is matched to the screen on each layout.
 */
package app.wallpaper.landscape

import yo.wallpaper.Wallpaper

/**
 * The wallpaper on a tablet: the landscape under its dark glass.
 */
class TabletLandscapeScreen(engine: Wallpaper.Engine) : BaseLandscapeScreen(engine) {
    override fun buildContent() {
        val glass = requireDarkGlass()
        updateDarkGlassAlpha(glass)
        root.addChild(glass)
    }

    override fun doLayout() {
        hostLayout?.apply(width, height)
        val glass = requireDarkGlass()
        glass.width = width
        glass.height = height
    }
}
