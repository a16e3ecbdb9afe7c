package yo.lib.gl.ui.forecastPanel

import rs.lib.gl.ui.Control
import rs.lib.mp.pixi.QuadSprite
import rs.lib.mp.pixi.SizedObject

/**
 * The forecast strip across the HUD on a background of the theme's colour and alpha, as tall as its
 * content (0 while empty).
 */
class ForecastPanel : Control() {
    private val backgroundQuad = QuadSprite()
    var background = 0
        set(value) {
            field = value
            backgroundQuad.setColor(value)
        }
    var backgroundAlpha = 1f
        set(value) {
            field = value
            backgroundQuad.alpha = value
        }
    var isRoundTop = false
        private set

    init {
        addChild(backgroundQuad)
    }

    fun setRoundTop(value: Boolean) {
        if (isRoundTop == value) return
        isRoundTop = value
        invalidate()
    }

    override fun doLayout() {
        var h = 0f
        for (child in children) {
            if (child !== backgroundQuad && child is SizedObject) h = maxOf(h, child.y + child.height)
        }
        setSizeInternal(width, h)
        backgroundQuad.setSize(width, h)
    }
}
