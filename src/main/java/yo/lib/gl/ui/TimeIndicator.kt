package yo.lib.gl.ui

import rs.lib.gl.ui.SkinnedControl
import rs.lib.mp.pixi.DisplayObject

/**
 * The time shown on its default skin; the transparent skin is kept for a see-through look.
 */
class TimeIndicator : SkinnedControl() {
    var transparentSkin: DisplayObject? = null
        private set

    fun setTransparentSkin(skin: DisplayObject?) {
        transparentSkin = skin
    }
}
