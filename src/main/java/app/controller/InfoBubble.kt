/*
 * start places the bubble, adds it to the screen and hooks the tick to a 16 ms timer. Each tick
 * derives progress from the wall clock, so scale, text position and fade follow elapsed time, not
 * tick count. Placement, scales and lifetime must be set before start.
 */
package app.controller

import app.landscape.LandscapeScreen
import app.text.TextField
import app.time.DelayTimer
import events.EventSignal
import rs.lib.gl.ui.Theme
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A short text shown over the landscape: it appears at its anchor, grows from the start to the end
 * scale over its lifetime and fades out in the last third, then removes itself.
 */
class InfoBubble(fontStyles: Theme?, private val screen: LandscapeScreen) : DisplayObjectContainer() {
    /**
     * Throws IllegalStateException when the theme or its medium font style is null.
     */
    val textField = TextField(checkNotNull(fontStyles?.mediumFontStyle))
    var anchorX = 0f
    var anchorY = 0f
    private var placement = DEFAULT_PLACEMENT
    private var startScale = 1f
    private var endScale = 1f
    private var lifetime = 0L
    private var startMs = 0L
    private var fading = false
    private val timer = DelayTimer(16L)
    @JvmField
    val onFadeOut = EventSignal<Event>()
    @JvmField
    val onFinish = EventSignal<Event>()

    private val tick = EventListener<Event> {
        // With lifetime 3000 and 1500 ms gone, k is 0.5, halfway from the start scale to the end
        // scale. k is capped at 1, so the last tick lands exactly on 1.
        val k = ((System.currentTimeMillis() - startMs).toFloat() / lifetime).coerceAtMost(1f)
        scale = startScale + (endScale - startScale) * k
        layoutText()
        if (k > 2 / 3f) {
            if (!fading) {
                fading = true
                onFadeOut.dispatch(null)
            }
            // The fade starts at full opacity when k passes two thirds and reaches zero at 1; at k
            // = 5/6, alpha is 0.5.
            alpha = (1 - k) * 3
        }
        if (k == 1f) finish()
    }

    init {
        addChild(textField)
    }

    fun setPlacement(value: Int) {
        placement = value
    }

    fun setStartScale(value: Float) {
        startScale = value
    }

    fun setEndScale(value: Float) {
        endScale = value
    }

    fun setLifetime(value: Long) {
        lifetime = value
    }

    private fun layoutText() {
        textField.x = -textField.getWidth() / 2
        // The default placement puts the text above the anchor; any other value hangs it below.
        // The text is always centred horizontally on the anchor.
        textField.y = if (placement == DEFAULT_PLACEMENT) -textField.getHeight() else 0f
    }

    fun start() {
        x = anchorX
        y = anchorY
        scale = startScale
        layoutText()
        screen.addChild(this)
        startMs = System.currentTimeMillis()
        timer.onTick.add(tick)
        timer.start()
    }

    /**
     * The timer is disposed first so no tick follows. onFinish fires before dispose, so listeners
     * still see the bubble.
     */
    private fun finish() {
        timer.dispose()
        parent?.removeChild(this)
        onFinish.dispatch(null)
        dispose()
    }

    companion object {
        const val DEFAULT_PLACEMENT = 1
    }
}
