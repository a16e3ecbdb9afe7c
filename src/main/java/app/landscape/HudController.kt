/*
 * Holds the landscape screen's HUD layer and moves it vertically with a drag. Every touch reaches
 * the swipe controller before the normal handling. The swipe controller turns a vertical drag into
 * an offset between 0 and minus contentTop, writes it into the layer's y, and drives the screen's
 * parallax phase during the drag. Compact changes and drag ends are announced on onStateChange.
 */
package app.landscape

import events.EventSignal
import rs.lib.gl.ui.UiControl
import rs.lib.mp.pixi.PixiEvent
import kotlin.math.abs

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

    init {
        isInteractive = true
    }

    fun setCompact(value: Boolean) {
        // Equal values return early, so only real changes are announced.
        if (isCompact == value) return
        isCompact = value
        onStateChange.dispatch(null)
        screen.invalidate()
    }

    /**
     * This sets the bound that later drags and release snaps use; it does not move the HUD by
     * itself.
     */
    fun setContentTop(value: Int) {
        contentTop = value
    }

    /**
     * The tutorial's dragOffset is not counted here.
     */
    fun isExpanded(): Boolean = swipeController.offset == 0f

    fun isDragging(): Boolean = swipeController.isDragging

    /**
     * The HUD takes a finger only on what it shows (its content's touches bubble up to it); its empty
     * area leaves the landscape under it to the finger.
     */
    override fun hitTest(x: Float, y: Float): Boolean = false

    override fun motion(e: PixiEvent) {
        swipeController.motion(e)
        super.motion(e)
    }

    /**
     * How far the HUD is pushed up from its place, and whether a drag is moving it now. A vertical
     * drag on the HUD moves it between its place and up by its content top, where only the content
     * below it shows; started with the HUD in its place, it is also the screen's parallax drag of
     * the inspector folder (down opens a closed one, up closes an open one), its phase the travel
     * over the inspector's height. Once the finger lifts the HUD settles at the nearer end.
     */
    inner class SwipeController {
        var isEnabled = true
            private set
        var offset = 0f
            /**
             * Every change of offset moves the layer at once.
             */
            private set(value) {
                field = value
                y = getPosition()
            }
        var isDragging = false
            private set
        /**
         * A push on top of offset that a tutorial shows, without a drag.
         */
        var dragOffset = 0f
            set(value) {
                field = value
                y = getPosition()
            }
        private var pressX = 0f
        private var pressY = 0f
        private var pressOffset = 0f

        fun getPosition(): Float = offset + dragOffset

        fun setEnabled(value: Boolean) {
            isEnabled = value
        }

        fun motion(e: PixiEvent) {
            if (!isEnabled) return
            if (e.isPressType()) {
                pressX = e.x
                pressY = e.y
                pressOffset = offset
            } else if (e.isMove()) {
                if (!isDragging) {
                    // A drag starts only on a move that some content handled and that is more
                    // vertical than horizontal: 30 down and 10 across starts it, but 10 down and
                    // 30 across does not.
                    if (!e.isHandledOrStopped || abs(e.y - pressY) < abs(e.x - pressX)) return
                    isDragging = true
                    // Only a drag that starts from the resting place begins the screen's parallax
                    // drag.
                    if (pressOffset == 0f) screen.beginParallaxDrag(0f, !screen.inspectorFolderController.folder.isOpen())
                    onDragStart.dispatch(null)
                }
                // The offset follows the finger from where it was at the press, clamped: with
                // contentTop 200, pressOffset 0 and the finger 250 up, the offset is -200.
                offset = (pressOffset + e.y - pressY).coerceIn(-contentTop.toFloat(), 0f)
                // The phase uses the raw finger travel over the inspector's height, not the
                // clamped offset.
                screen.updateParallaxPhase((e.y - pressY) / screen.inspectorFolderController.inspector.height)
            } else if (e.isRelease() && isDragging) {
                isDragging = false
                // Snaps to the nearer end: with contentTop 200, an offset of -120 goes to -200 and
                // -80 goes back to 0.
                offset = if (offset < -contentTop / 2f) -contentTop.toFloat() else 0f
                screen.endParallaxDrag()
                screen.updateParallaxPhase(0f)
                onStateChange.dispatch(null)
            }
        }
    }
}
