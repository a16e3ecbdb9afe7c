/*
 * Builds and lays out the phone wallpaper: dark glass in root, sized to the screen, and a top
 * cover on the screen itself, kept at full width.
 */
package app.wallpaper.landscape

import yo.wallpaper.Wallpaper

/**
 * The wallpaper on a phone: the landscape under its dark glass, with the top cover behind the
 * status bar.
 */
open class PhoneLandscapeScreen(engine: Wallpaper.Engine) : BaseLandscapeScreen(engine) {
    override fun buildContent() {
        val glass = requireDarkGlass()
        updateDarkGlassAlpha(glass)
        root.addChild(glass)
        addChild(requireTopCover())
    }

    override fun doLayout() {
        hostLayout?.apply(width, height)
        val glass = requireDarkGlass()
        glass.width = width
        glass.height = height
        val cover = requireTopCover()
        // The cover keeps its own height.
        cover.setSize(width.toInt(), cover.height)
    }
}
