package app.landscape

import events.EventSignal
import rs.lib.gl.ui.UiControl

/**
 * The HUD layer of the landscape screen: it holds the header, panels and buttons, and is dragged
 * up and down by its swipe controller. In compact mode the panels below the time bar are left out.
 */
class HudController(private val screen: LandscapeScreen) : UiControl() {
    val swipeController = SwipeController()
    @JvmField
    val onStateChange = EventSignal<Any>()
    @JvmField
    val onDragStart = EventSignal<Any>()
    var isCompact = false
        private set
    var contentTop = 0
        private set

    fun setCompact(value: Boolean) {
        if (isCompact == value) return
        isCompact = value
        onStateChange.dispatch(null)
        screen.invalidate()
    }

    fun setContentTop(value: Int) {
        contentTop = value
    }

    fun isExpanded(): Boolean = swipeController.offset == 0f

    fun isDragging(): Boolean = swipeController.isDragging

    /**
     * How far the HUD is pushed up from its place, and whether a drag is moving it now.
     */
    class SwipeController {
        var isEnabled = true
            private set
        var offset = 0f
        var isDragging = false
        /**
         * A push on top of offset that a tutorial shows, without a drag.
         */
        var dragOffset = 0f

        fun getPosition(): Float = offset + dragOffset

        fun setEnabled(value: Boolean) {
            isEnabled = value
        }
    }
}
