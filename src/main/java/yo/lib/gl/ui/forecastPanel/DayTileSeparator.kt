/*
 * Swaps to its selected skin while isSelected is true; setting either property refreshes the skin
 * choice.
 */
package yo.lib.gl.ui.forecastPanel

import rs.lib.gl.ui.SkinnedControl
import rs.lib.mp.pixi.DisplayObject

/**
 * The gap between two day tiles, drawn on the selected skin next to the selected day.
 */
class DayTileSeparator : SkinnedControl() {
    var selectedSkin: DisplayObject? = null
        set(value) {
            field = value
            updateSkin()
        }
    var isSelected = false
        set(value) {
            field = value
            updateSkin()
        }

    /**
     * A null selected skin falls through to the base skin even when selected.
     */
    override fun selectSkin(): DisplayObject? = selectedSkin.takeIf { isSelected } ?: super.selectSkin()
}
