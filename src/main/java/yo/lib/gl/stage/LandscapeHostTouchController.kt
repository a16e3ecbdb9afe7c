package yo.lib.gl.stage

import core.Clock
import events.EventSignal
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import kotlin.math.abs

/**
 * Reads the touches on the landscape host: a second tap soon after the first is a double touch; a
 * drag or a second finger transforms the landscape until the last finger lifts, and a drag that
 * starts sideways is a horizontal swipe.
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

    private val onMotion = EventListener<PixiEvent> { e ->
        when {
            e.isPressType() -> onPress(e)
            e.isMove() -> onMove(e)
            e.isRelease() -> onRelease(e)
        }
    }

    fun start() {
        host.onMotion.add(onMotion)
    }

    private fun onPress(e: PixiEvent) {
        if (e.pointerCount > 1) {
            setTransforming(true)
            return
        }
        startX = e.x
        startY = e.y
        if (Clock.now() - lastTapMs < DOUBLE_TAP_MS) {
            lastTapMs = 0L
            onDoubleTouch.dispatch(e)
            return
        }
        lastTapMs = Clock.now()
    }

    private fun onMove(e: PixiEvent) {
        if (isLandscapeTransforming) return
        val dx = abs(e.x - startX)
        val dy = abs(e.y - startY)
        if (dx < SLOP && dy < SLOP) return
        lastTapMs = 0L
        setTransforming(true)
        if (dx > dy) {
            isHorizontalSwipe = true
            onHorizontalSwipeStart.dispatch(e)
        }
    }

    private fun onRelease(e: PixiEvent) {
        if (e.pointerCount > 1) return
        if (isHorizontalSwipe) {
            isHorizontalSwipe = false
            onHorizontalSwipeEnd.dispatch(e)
        }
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
    }
}
