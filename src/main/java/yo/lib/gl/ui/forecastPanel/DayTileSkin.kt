/*
 * Layers two skins as one button skin, passing its pressed state and its size on to both.
 */
package yo.lib.gl.ui.forecastPanel

import rs.lib.gl.ui.ButtonSkin
import rs.lib.gl.ui.Skin

/**
 * A selected day tile's look: the back skin under the front one, both stretched to its size and
 * pressed with it.
 */
class DayTileSkin(val front: Skin, val back: Skin) : ButtonSkin() {
    init {
        // Back is added first, so it is drawn under front.
        addChild(back)
        addChild(front)
    }

    override fun updateState() {
        front.setPressed(isPressed)
        back.setPressed(isPressed)
    }

    override fun doLayout() {
        for (skin in arrayOf(back, front)) {
            skin.setSize(width, height)
            skin.validate()
        }
    }
}
