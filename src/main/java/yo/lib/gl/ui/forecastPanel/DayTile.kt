/*
 * A skinned control holding a day name over a temperature line. Texts set before init are kept in
 * texts and copied into the fields that doInit makes once both font styles are present. Layout
 * stacks the two fields, each centred, with a dpi-scaled pad around and between them. Setting
 * isSelected or the selected skin refreshes the skin choice.
 */
package yo.lib.gl.ui.forecastPanel

import app.text.TextField
import font.FontStyle
import rs.lib.gl.ui.SkinnedControl
import rs.lib.mp.pixi.DisplayObject

/**
 * One day of the forecast panel: its name over its temperatures, drawn on the selected skin while it
 * is the selected day. Its height is that of its texts.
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
    private var dayText: TextField? = null
    private var temperatureText: TextField? = null
    /**
     * Lets setText run before the fields exist; index 0 is the day, 1 the temperatures.
     */
    private var texts = arrayOf("", "")

    fun setText(day: String, temperatures: String) {
        texts = arrayOf(day, temperatures)
        dayText?.setText(day)
        temperatureText?.setText(temperatures)
        invalidate()
    }

    override fun doInit() {
        // If either style is still null no fields are made, and layout then returns early as well.
        val small = smallFontStyle ?: return
        val medium = mediumFontStyle ?: return
        dayText = TextField(small).also { it.setText(texts[0]); addChild(it) }
        temperatureText = TextField(medium).also { it.setText(texts[1]); addChild(it) }
    }

    override fun doLayout() {
        val day = dayText ?: return
        val temperatures = temperatureText ?: return
        val pad = 4 * (stage?.uiManager?.dpiScale ?: 1f)
        // The width stays as given; the height is three pads plus both texts, e.g. dpi scale 1
        // with texts 12 and 18 high gives 4+12+4+18+4 = 42.
        setSizeInternal(width, 3 * pad + day.height + temperatures.height)
        day.x = (width - day.width) / 2
        day.y = pad
        temperatures.x = (width - temperatures.width) / 2
        temperatures.y = 2 * pad + day.height
        layoutSkin()
    }

    fun setSelectedSkin(skin: DayTileSkin?) {
        selectedSkin = skin
        updateSkin()
    }

    override fun selectSkin(): DisplayObject? {
        val skin = selectedSkin
        // The selected skin is used only while selected and not focused; a focused tile falls back
        // to the base choice.
        return if (isSelected && !isFocused && skin != null) skin else super.selectSkin()
    }
}
