/*
 * Overlays an animated figure on a cloud and crossfades between the two. A 66 ms timer calls
 * update, which measures time since construction. update fits the overlay's scale to the cloud
 * sprite's height, swings and bobs it, and then calls updateLight. updateLight fades the figure in
 * over 2 s while the cloud sprite fades out, holds it until 30 s, reverses the fade over 2 s and
 * then disposes the fader. Disposal clears cloud.fader, so the cloud can take a new figure.
 */
package weather.clouds

import app.time.DelayTimer
import core.Clock
import log.Logger
import kotlin.math.sin
import math.MathUtil
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.AnimatedSubTexture
import rs.lib.mp.pixi.DisplayObjectContainer

class CloudFader(private val cloud: Cloud, val clipSet: AnimatedSubTexture) : DisplayObjectContainer() {
    var flipX = false
    private val flipY = false
    private val colorTransform = ColorUtils.createTransform()
    private val cycleMs = 30000f
    /**
     * Ticks about 15 times a second; each tick runs update.
     */
    private val timer = DelayTimer(66)
    private var elapsedMs = -1L
    private val listener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            this@CloudFader.update()
        }
    }
    private val baseWidth: Float;
    private val baseHeight: Float
    private val swingAngle: Float
    private var startTime: Long


    init {
        timer.onTick.add(listener)
        addChild(clipSet)
        // The clip's unscaled size serves as the pivot and as the reference for matching the cloud
        // sprite's height.
        this.baseWidth = clipSet.width / clipSet.scaleX
        this.baseHeight = clipSet.height / clipSet.scaleY
        val speed = cloud.speed
        // Swing amplitude in degrees: a speed below 40, including any negative speed, gives 2
        // degrees, and a speed of 100 gives 5.
        this.swingAngle = (if (speed < 40) 40f else speed) / 20
        timer.start()
        startTime = Clock.now()
    }


    private fun update() {
        if (isDisposed) return
        elapsedMs = Clock.now() - startTime
        updateLight()
        val signX = if (flipX) -1f else 1f
        val signY = if (flipY) -1f else 1f
        val scale = cloud.sprite.height / baseHeight
        scaleX = signX * scale
        scaleY = signY * scale
        pivotX = baseWidth / 2
        pivotY = baseHeight / 2
        val anchorX = baseWidth / 2
        var anchorY = baseHeight / 2
        // Gentle swinging around the center plus a small vertical bobbing
        this.rotation =  (Math.PI * (this.swingAngle * sin((this.elapsedMs / 1000f).toDouble())).toFloat() / 180F).toFloat()
        anchorY += 2f  * sin((this.elapsedMs * 2f / 1000).toDouble()).toFloat()
        x = anchorX
        y = anchorY
    }

    fun updateLight() {
        // Fade in during the first 2 seconds, fade out for 2 seconds after the cycle ends
        if (elapsedMs < 2000L) {
            clipSet.visible = true
            // At 500 ms the overlay's alpha is 0.25 and the cloud sprite's is 0.75.
            val alpha = MathUtil.map(elapsedMs.toFloat(), 0f, 2000.0f, 0f, 1f)
            clipSet.alpha = alpha
            cloud.sprite.alpha = 1 - alpha
            return
        } else if (elapsedMs > cycleMs) {
            val t = elapsedMs - cycleMs
            if (t < 2000) {
                val alpha = MathUtil.map(t.toFloat(), 0f, 2000f, 0f, 1f)
                clipSet.alpha = 1 - alpha
                cloud.sprite.alpha = alpha
            } else {
                cloud.sprite.alpha = 1f
                Logger.setValue("disposed", this.isDisposed)
                if (!isDisposed) {
                    dispose()
                }
            }
        } else {
            clipSet.colorTransform = colorTransform
            cloud.sprite.alpha = 0f
        }
    }

    override fun doDispose() {
        timer.stop()
        timer.onTick.remove(listener)
        // Clearing the back reference lets the spawner treat this cloud as free again.
        cloud.fader = null
    }
}
