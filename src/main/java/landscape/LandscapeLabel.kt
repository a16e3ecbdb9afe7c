/*
 * A skinned control whose default skin is set through setSkin(); its padding is only stored here.
 */
package landscape

import rs.lib.gl.ui.SkinnedControl
import rs.lib.mp.pixi.DisplayObject

/**
 * A label on a skin, with a padding around its content.
 */
class LandscapeLabel : SkinnedControl() {
    var padding = 0f

    fun setSkin(skin: DisplayObject?) {
        setDefaultSkin(skin)
    }
}
