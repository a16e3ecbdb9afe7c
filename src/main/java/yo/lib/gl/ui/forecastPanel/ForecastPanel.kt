/*
 * Keeps one DayTile per day, side by side over a coloured quad. setDays grows or shrinks the tile
 * list to match the days and fills each tile. Layout splits the width evenly, validates each tile,
 * then takes the lowest bottom edge of the sized children as the height of the panel and the quad.
 */
package yo.lib.gl.ui.forecastPanel

import rs.lib.gl.ui.Control
import rs.lib.mp.pixi.QuadSprite
import rs.lib.mp.pixi.SizedObject

/**
 * The forecast strip across the HUD on a background of the theme's colour and alpha: a tile for each
 * day side by side, as tall as its content (0 while empty).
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
    private val tiles = ArrayList<DayTile>()

    init {
        addChild(backgroundQuad)
    }

    fun setRoundTop(value: Boolean) {
        if (isRoundTop == value) return
        isRoundTop = value
        invalidate()
    }

    /**
     * Each day is its name and its temperatures; the selected one is drawn as selected.
     */
    fun setDays(days: List<Array<String>>, selected: Int) {
        // Surplus tiles are taken from the end, detached and disposed; missing ones are appended,
        // so existing tiles keep their order.
        while (tiles.size > days.size) tiles.removeAt(tiles.size - 1).let { removeChild(it); it.dispose() }
        while (tiles.size < days.size) DayTile().let { tiles.add(it); addChild(it) }
        // Each day array needs its name at 0 and its temperatures at 1; a selected index outside
        // the list leaves no tile selected.
        days.forEachIndexed { i, day ->
            tiles[i].setText(day[0], day[1])
            tiles[i].isSelected = i == selected
        }
        invalidate()
    }

    override fun doLayout() {
        // Five tiles across a width of 500 get 100 each, at x 0, 100 and so on up to 400.
        val tileWidth = width / tiles.size
        tiles.forEachIndexed { i, tile ->
            tile.x = i * tileWidth
            tile.setWidth(tileWidth)
            tile.validate()
        }
        var h = 0f
        for (child in children) {
            // The quad is skipped, so its old height does not feed the new one.
            if (child !== backgroundQuad && child is SizedObject) h = maxOf(h, child.y + child.height)
        }
        setSizeInternal(width, h)
        backgroundQuad.setSize(width, h)
    }
}
