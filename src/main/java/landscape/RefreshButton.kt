/*
 * Each setter swaps one child and asks for a new layout, which doLayout then performs.
 */
package landscape

import rs.lib.gl.ui.Control
import rs.lib.mp.pixi.Sprite

/**
 * A refresh icon inside a circle; both icons are laid centred on each other.
 */
class RefreshButton : Control() {
    var circleIcon: Sprite? = null
        set(value) {
            field?.let { removeChild(it) }
            field = value
            // Index 0 keeps the circle behind the refresh icon, whichever of the two is set first.
            value?.let { addChildAt(it, 0) }
            invalidate()
        }
    var refreshIcon: Sprite? = null
        set(value) {
            field?.let { removeChild(it) }
            field = value
            value?.let { addChild(it) }
            invalidate()
        }

    init {
        setInteractive(true)
    }

    override fun doLayout() {
        // Without a circle, the layout keeps the old size and icon position. A 40 by 40 circle and
        // a 24 by 24 icon put the icon at 8, 8.
        val circle = circleIcon ?: return
        setSizeInternal(circle.width, circle.height)
        refreshIcon?.let {
            it.x = (circle.width - it.width) / 2
            it.y = (circle.height - it.height) / 2
        }
    }
}
