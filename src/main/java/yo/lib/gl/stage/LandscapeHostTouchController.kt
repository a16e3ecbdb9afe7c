/*
 * Turns the host's motion events into gestures. A press records the start point and the tap time.
 * The first move past the slop decides between a time swipe and a view drag, and that choice holds
 * until release, which ends either one and dispatches the matching signals. start must run before
 * events arrive, and dispose detaches the listener.
 */
package yo.lib.gl.stage

import app.time.DateFormatter
import core.Clock
import events.EventSignal
import locale.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import yo.lib.mp.gl.landscape.model.LandscapeTransform
import kotlin.math.abs

/**
 * Reads the touches on the landscape host: a second tap soon after the first is a double touch; a
 * drag that starts sideways is a horizontal swipe, which moves the time of the host's moment (the
 * host's width is a day, forward to the right, or to the left in right-to-left languages; back to
 * now it is live again); any other drag moves the landscape until the finger lifts.
 */
class LandscapeHostTouchController(private val host: LandscapeHost) {
    val onDoubleTouch = EventSignal<Event>()
    val onLandscapeTransformingChange = EventSignal<Any?>()
    @JvmField
    val onHorizontalSwipeStart = EventSignal<Any?>()
    @JvmField
    val onHorizontalSwipeEnd = EventSignal<Any?>()
    var isLandscapeTransforming = false
        private set
    private var isHorizontalSwipe = false
    private var lastTapMs = 0L
    private var startX = 0f
    private var startY = 0f
    private var startTime = 0L
    private var startTransform: LandscapeTransform? = null

    private val onMotion = EventListener<PixiEvent> { e ->
        when {
            e.isPressType() -> onPress(e)
            e.isMove() -> onMove(e)
            e.isRelease() -> onRelease(e)
        }
    }

    fun start() {
        host.isInteractive = true
        host.onMotion.add(onMotion)
    }

    private fun onPress(e: PixiEvent) {
        // Presses of a second finger are ignored, so they neither restart the drag nor count as
        // taps.
        if (e.pointerCount > 1) return
        startX = e.x
        startY = e.y
        if (Clock.now() - lastTapMs < DOUBLE_TAP_MS) {
            // Clearing the time stops a third quick tap from making a second double touch.
            lastTapMs = 0L
            onDoubleTouch.dispatch(e)
            return
        }
        lastTapMs = Clock.now()
    }

    private fun onMove(e: PixiEvent) {
        if (isHorizontalSwipe) {
            moveTime(e)
            return
        }
        if (isLandscapeTransforming) {
            moveView(e)
            return
        }
        val dx = abs(e.x - startX)
        val dy = abs(e.y - startY)
        // Moves within 16 of the press on both axes still count as a tap.
        if (dx < SLOP && dy < SLOP) return
        // Once the finger moves, the press no longer counts toward a double touch.
        lastTapMs = 0L
        // Ties go to the view drag.
        if (dx > dy) {
            isHorizontalSwipe = true
            startTime = host.context.momentModel.moment.getTime()
            onHorizontalSwipeStart.dispatch(e)
            moveTime(e)
        } else {
            val view = host.landscape.view
            // If the view cannot transform yet, no flag is set, so the next move decides again.
            if (!view.isReadyToTransform) return
            startTransform = view.transform ?: LandscapeTransform()
            setTransforming(true)
            moveView(e)
        }
    }

    private fun moveTime(e: PixiEvent) {
        val dx = if (Localizer.isRtl) startX - e.x else e.x - startX
        // The host's width spans a day. On a host 1000 wide, a 250 drag moves the time 6 hours
        // from its value at swipe start.
        val time = startTime + (dx / host.width * DAY_MS).toLong()
        val moment = host.context.momentModel.moment
        // Reaching now or earlier goes back to live time.
        if (time <= DateFormatter.now()) moment.setLive() else moment.setTime(time)
        moment.apply()
    }

    private fun moveView(e: PixiEvent) {
        // Offsets are always applied to a copy of the transform at drag start, so successive moves
        // don't add up.
        val transform = LandscapeTransform(startTransform ?: return)
        transform.x += e.x - startX
        transform.y += e.y - startY
        host.landscape.view.assignTransform(transform)
    }

    private fun onRelease(e: PixiEvent) {
        if (isHorizontalSwipe) {
            isHorizontalSwipe = false
            onHorizontalSwipeEnd.dispatch(e)
        }
        startTransform = null
        setTransforming(false)
    }

    private fun setTransforming(value: Boolean) {
        if (isLandscapeTransforming == value) return
        isLandscapeTransforming = value
        onLandscapeTransformingChange.dispatch(null)
    }

    fun dispose() {
        host.onMotion.remove(onMotion)
        onDoubleTouch.removeAll()
        onLandscapeTransformingChange.removeAll()
    }

    companion object {
        private const val DOUBLE_TAP_MS = 300L
        private const val SLOP = 16f
        private const val DAY_MS = 24 * 3600000L
    }
}
