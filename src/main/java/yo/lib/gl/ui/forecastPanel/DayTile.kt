package yo.lib.gl.ui.forecastPanel

import font.FontStyle
import rs.lib.gl.ui.SkinnedControl
import rs.lib.mp.pixi.DisplayObject

/**
 * One day of the forecast panel, drawn on the selected skin while it is the selected day.
 */
class DayTile : SkinnedControl() {
    private var selectedSkin: DayTileSkin? = null
    var focusedColor = 0xffffff
    var smallFontStyle: FontStyle? = null
    var mediumFontStyle: FontStyle? = null
    var isSelected = false
        set(value) {
            field = value
            updateSkin()
        }

    fun setSelectedSkin(skin: DayTileSkin?) {
        selectedSkin = skin
        updateSkin()
    }

    override fun selectSkin(): DisplayObject? {
        val skin = selectedSkin
        return if (isSelected && !isFocused && skin != null) skin else super.selectSkin()
    }
}
