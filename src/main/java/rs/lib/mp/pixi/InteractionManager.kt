/*
 * Routes touch events to display objects under a Stage. handleEvent either keeps sending events to
 * the object captured on press, while the recorded pointer count still matches, or picks a fresh
 * target with pickAt, climbs to the nearest interactive ancestor and falls back to the stage.
 * dispatchMotion records the press point, flags moves past DeviceInfo.touchSlop, fires onMotion,
 * then passes the event up through interactive ancestors. Hit tests map the screen point into each
 * object's local space by inverting its 2D world transform.
 */
package rs.lib.mp.pixi

import app.device.DeviceInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/**
 * Pixi interaction manager
 */
open class InteractionManager(private val stage: Stage) {

    /**
     * Object captured by the last press. It is swapped for the stage if it leaves the stage, and
     * cleared on release, cancel or pointer up.
     */
    private var pressTarget: DisplayObject? = null
    /**
     * Press position; set on press and cleared after a release has been dispatched.
     */
    private var dragOrigin: Point? = null
    val onMotion = EventDispatcher<Event>()
    /**
     * Alias: both names reach the same dispatcher.
     */
    val onInteraction: EventDispatcher<Event>
        get() = onMotion
    /**
     * -1 means no touch is captured; set from getPointerId(0) on press.
     */
    private var touchId: Int = -1



    /**
     * Depth-first from the topmost child down; the first hit wins, so children are picked before
     * their container, and invisible objects hide their whole subtree.
     */
    private fun findHitTarget(target: DisplayObject, x: Float, y: Float, parentInteractive: Boolean): DisplayObject? {
        if (!target.isVisible()) {
            return null
        }

        if (target is DisplayObjectContainer) {
            var i = target.children.size - 1
            while (i >= 0) {
                val child = target.getChildAt(i)
                var isInteractive = false
                // The stage never marks its children as being under an interactive parent, even
                // though Stage makes itself interactive.
                if (target.isInteractive() && target !== stage) {
                    isInteractive = true
                }

                val hit = findHitTarget(child, x, y, isInteractive || parentInteractive)
                if (hit != null) {
                    return hit
                }

                i--
            }
        }

        // A non-interactive object can be hit only if it is a Sprite with an interactive ancestor
        // other than the stage.
        if (!target.isInteractive() && (!parentInteractive || target !is Sprite)) {
            return null
        }
        return if (!hitTestLocal(target, x, y)) null else target
    }

    /**
     * True if the point hits the object or any visible descendant, whatever their interactivity;
     * gives an interactive target its hit state in dispatchMotion.
     */
    private fun hitTestDeep(target: DisplayObject?, x: Float, y: Float): Boolean {
        if (target == null) {
            return false
        }
        if (!target.isVisible()) {
            return false
        }
        if (hitTestLocal(target, x, y)) {
            return true
        }

        if (target !is DisplayObjectContainer) {
            return false
        }

        var i = 0
        val n = target.children.size
        while (i < n) {
            if (hitTestDeep(target.getChildAt(i), x, y)) {
                return true
            }
            i++
        }

        return false
    }

    private fun dispatchMotion(target: DisplayObject?, event: PixiEvent) {
        if (event.isPressType()) {
            val point = Point(event.x, event.y)
            this.dragOrigin = point
            event.handleRenderEvent(point)
        } else if (this.dragOrigin != null) {
            // Each event after a press compares its offset from the press point with touchSlop.
            // With slop 10, a move of (15, 4) sets isHandled true and isStopped false.
            val diffX = event.x - this.dragOrigin!!.x
            val diffY = event.y - this.dragOrigin!!.y
            event.isHandled = java.lang.Math.abs(diffX) > DeviceInfo.touchSlop
            event.isStopped = java.lang.Math.abs(diffY) > DeviceInfo.touchSlop
        }

        event.target = target
        this.onMotion.dispatchEvent(event)
        // Bubble up to the interactive ancestors until one stops propagation
        var interactive: DisplayObject? = target
        while (interactive != null) {
            if (interactive.isInteractive()) {
                // bubbles is reset before each handler, so a handler must set it true for the
                // event to reach the next interactive ancestor.
                event.bubbles = false
                event.target = interactive
                interactive.setHit(this.hitTestDeep(interactive, event.x, event.y))
                interactive.motion(event)
                if (!event.bubbles) {
                    break
                }
            }

            interactive = interactive.parent
        }

        if (event.isRelease()) {
            // Cleared only after all handlers ran, so the next press starts a fresh origin.
            this.dragOrigin = null
        }
    }

    private fun hitTestLocal(target: DisplayObject, x: Float, y: Float): Boolean {
        if (!target.wantHitTest()) {
            return false
        }

        // Map the point into the local space by inverting the world transform
        val transform = target.getWorldTransform()
        // Row-major affine layout: screen x = m0*lx + m1*ly + m2 and y = m3*lx + m4*ly + m5.
        val m0 = transform!![0]
        val m1 = transform[1]
        val m2 = transform[2]
        val m3 = transform[3]
        val m4 = transform[4]
        val m5 = transform[5]
        // det holds the reciprocal of the determinant m0*m4 - m1*m3. For a pure translation (10,
        // 20), the point (15, 25) maps to local (5, 5).
        val det = (1 / (m0 * m4 + m3 * -m1)).toFloat()

        val lx = m4 * det * x + -m1 * det *y + (m1 * m5 - m4 * m2) * det
        val ly = m0 * det * y + -m3 * det * x + (-m5 * m0 + m2 * m3) * det
        return target.hitTest(lx, ly)
    }


    fun pickAt(x: Float, y: Float): DisplayObject? {
        // Starts with parentInteractive false, so stage-level Sprites need their own interactive
        // flag to be hit.
        return this.findHitTarget(stage, x, y, false)
    }

    fun handleEvent(rsEvent: PixiEvent, screenElapsed: Long) {
        val type = rsEvent.type
        val numPointers = rsEvent.pointerCount
        // A captured touch keeps receiving events only while getIntValue(touchId) equals the
        // current pointer count.
        val hasSameTouchNumber = this.touchId != -1 && rsEvent.getIntValue(this.touchId) == numPointers
        if (type != PixiEvent.ACTION_TOUCH_PRESS && type != PixiEvent.ACTION_TOUCH_POINT_DOWN) {
            val current = this.pressTarget
            // A captured object that left the stage hands capture to the stage instead of dropping
            // it.
            if (current != null && !current.isOnStage()) {
                this.pressTarget = this.stage
            }
            val target = this.pressTarget
            if (target != null && hasSameTouchNumber) {
                rsEvent.target = target
                dispatchMotion(target, rsEvent)
                if (type == PixiEvent.ACTION_TOUCH_RELEASE || type == PixiEvent.ACTION_TOUCH_CANCEL || type == PixiEvent.ACTION_TOUCH_POINT_UP) {
                    this.pressTarget = null
                    this.touchId = -1
                }
                return
            }
        }

        // Reached on press or pointer-down, or when no capture applies.
        var hit = this.pickAt(rsEvent.x, rsEvent.y)

        while (hit != null && !hit.isInteractive()) {
            hit = hit.parent
        }

        val interactiveOrStage: DisplayObject = hit ?: this.stage
        // Press and pointer-down capture the target and store the first pointer's id.
        if (type == PixiEvent.ACTION_TOUCH_PRESS || type == PixiEvent.ACTION_TOUCH_POINT_DOWN) {
            pressTarget = interactiveOrStage
            touchId = rsEvent.getPointerId(0)
            interactiveOrStage.setHit(true)
        }

        val target = pressTarget
        // Without a capture, other events go out only when nothing interactive was hit, that is to
        // the stage.
        if (target == null && interactiveOrStage !== stage) {
            return
        }

        dispatchMotion(target ?: interactiveOrStage, rsEvent)
    }
}
