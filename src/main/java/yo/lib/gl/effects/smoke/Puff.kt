/*
 * Animates one smoke sprite owned by a Smoke. start() samples the Smoke's current parameters to
 * get a random spread, rotation and scale, and each motionTick then moves, scales, rotates and
 * fades the sprite by per-tick deltas. Alpha has three phases: a ramp from startAlpha to topAlpha,
 * a hold at topAlpha, then a linear fade. updateTimeState recomputes the phase only once the
 * elapsed time reaches nextTimeMs. When alpha drops below zero, the puff hides itself and sets
 * finished, which Smoke uses to move it to its pool.
 */
package yo.lib.gl.effects.smoke

import kotlin.math.PI
import kotlin.math.sqrt
import n5.DebugLog
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite

class Puff internal constructor(private val dob: Sprite, private val smoke: Smoke) {
    private var alpha = 1f
    private var alphaDelta = 0f
    private var alphaSpeed = 0f
    private var accelerationY = 0f
    private var dx = 0f
    private var dy = 0f
    private var fadeAlphaPhaseMs = 0L
    /**
     * Read by Smoke.tickPuffs to pool the puff, and cleared by Smoke.requestPuff when the puff is
     * reused.
     */
    var finished: Boolean = false
    /**
     * Elapsed ms since startMs at which updateTimeState must run again; 0 forces it on the first
     * tick.
     */
    private var nextTimeMs = 0L
    private var rotationDelta = 0f
    private var scaleDelta = 0f
    private var startAlpha = 0f
    private var startDx = 0f
    private var startDy = 0f
    private var startMs = 0L
    private var startScale = 0f
    private var topAlpha = 0f
    private var topAlphaPhaseMs = 0L
    private var x = 0f
    private var y = 0f

    /**
     * Copies the alpha timing so that a running puff keeps its own phase lengths; updateTimeState
     * copies them again only when the Smoke's alphaSpeed has risen.
     */
    private fun readSmokeAlpha() {
        startAlpha = smoke.startAlpha
        topAlpha = smoke.topAlpha
        topAlphaPhaseMs = smoke.topAlphaPhaseMs
        fadeAlphaPhaseMs = smoke.fadeAlphaPhaseMs
        alphaSpeed = smoke.alphaSpeed
    }

    private fun reset() {
        val x = 0f
        this.x = x
        dx = x
        val y = 0f
        this.y = y
        dy = y
        accelerationY = y
    }

    /**
     * windDx is per second, so dividing by ticks per second gives drift per tick added to this
     * puff's random start drift.
     */
    private fun updateDx() {
        val t = smoke.ticksPerSecond
        dx = startDx + smoke.windDx / t
    }

    /**
     * The puff rises (negative y) at 5.4 units per second, and -0.2/t² is added to the per-tick
     * velocity on every tick, so the rise speeds up over time.
     */
    private fun updateDy() {
        var dy = -5.4f
        val t = smoke.ticksPerSecond
        dy /= t
        this.dy = startDy + dy
        accelerationY = -0.2f / (t * t)
    }

    private fun updateTimeState(currentMs: Long) {
        if (currentMs == -1L) {
            DebugLog.log("updateTimeState(), currentMs is undefined")
            return
        }
        val dt = currentMs - startMs
        // The values are copied again only when the fade gets faster, so a live puff never slows
        // its fade.
        if (smoke.alphaSpeed > alphaSpeed) {
            readSmokeAlpha()
        }
        val delay = smoke.tickDelay
        if (dt <= topAlphaPhaseMs) {
            // Per-tick step is the alpha difference over the number of ticks in the ramp:
            // startAlpha 0, topAlpha 1, topAlphaPhaseMs 500 and delay 66 give about 7.6 ticks and
            // da ≈ 0.132.
            val da = (topAlpha - startAlpha) / (topAlphaPhaseMs / delay)
            val a = startAlpha + dt * da / delay
            nextTimeMs = topAlphaPhaseMs
            alpha = a
            alphaDelta = da
        } else if (dt <= fadeAlphaPhaseMs) {
            alpha = topAlpha
            alphaDelta = 0f
            nextTimeMs = fadeAlphaPhaseMs
        } else {
            // The fade speed is per second: alphaSpeed 0.05 at delay 66 gives about 15.2 ticks per
            // second and da ≈ -0.0033 per tick. Alpha continues from topAlpha by the time spent
            // fading.
            val da = -alphaSpeed / (1000f / delay)
            val a = topAlpha + (dt - fadeAlphaPhaseMs) * da / delay
            nextTimeMs = 1000000L
            alpha = a
            alphaDelta = da
        }
    }

    /**
     * Removes the sprite from the same container that Smoke.requestPuff added it to.
     */
    fun dispose() {
        val parent: DisplayObjectContainer = smoke.resolvePuffContainer()
        parent.removeChild(dob)
    }

    /**
     * Only hides the sprite, so a pooled puff keeps its sprite in the container for reuse.
     */
    fun finish() {
        dob.visible = false
        finished = true
    }

    fun motionTick(currentMs: Long) {
        if (currentMs - startMs >= nextTimeMs) {
            updateTimeState(currentMs)
        }
        // A puff that fades below zero finishes before it moves, and keeps its last visible alpha
        // on the sprite.
        alpha += alphaDelta
        if (alpha < 0) {
            finish()
            return
        } else {
            dob.alpha = alpha
        }
        x += dx
        dob.x = x
        val lineDy = dy
        // Velocity takes the acceleration before the position moves, so the rise speeds up a
        // little on every tick.
        dy = lineDy + accelerationY
        y += dy
        dob.y = y
        dob.scale += scaleDelta
        dob.rotation += rotationDelta
    }

    /**
     * Called from Smoke.update for live puffs: it picks up new alpha timing and wind drift. The
     * scale step is only ever raised here, never lowered.
     */
    fun onSmokeChange(currentMs: Long) {
        if (currentMs == -1L) {
            DebugLog.log("handleSmokeChange(), currentMs is undefined")
        }
        updateTimeState(currentMs)
        updateDx()
        val newScaleDelta = smoke.scaleSpeed / smoke.tickDelay
        if (newScaleDelta > scaleDelta) {
            scaleDelta = newScaleDelta
        }
    }

    /**
     * Resets all motion state, because pooled puffs come back here with old values.
     */
    fun start(currentMs: Long) {
        startMs = currentMs
        nextTimeMs = 0L
        readSmokeAlpha()
        alpha = 1f
        alphaDelta = 0f
        reset()
        val tp = smoke.tempPoint
        val pc = smoke.resolvePuffContainer()
        // When puffs live in a separate container, the Smoke's origin is mapped through global
        // coordinates so the puff starts at the emitter.
        if (smoke != pc) {
            tp.x = 0f
            tp.y = 0f
            smoke.localToGlobal(tp, tp)
            pc.globalToLocal(tp, tp)
            x = tp.x
            y = tp.y
        }
        val fps = smoke.ticksPerSecond
        val a: Float = smoke.getGeneratorWindSpeed()
        // sa = sqrt(a²+25). With a = 0, horizontal spread is r and vertical spread is 0; with a =
        // 5, both are about 0.707r, so wind turns part of the spread vertical.
        val sa = sqrt((a * a + 25).toDouble()).toFloat()
        val r = smoke.spreadRadius
        val maxDisp = 5 * r / sa
        val maxDisp2 = a * r / sa
        startDx = randomiseRange(-maxDisp, maxDisp) / fps
        startDy = randomiseRange(-maxDisp2, maxDisp2) / fps
        startDx += smoke.emitterDx / fps
        startDy += smoke.emitterDy / fps
        updateDx()
        updateDy()
        // Spin is up to ±π/4 radians per second, converted to a per-tick step.
        rotationDelta = (if (smoke.rotationEnabled) randomiseRange((-PI / 4).toFloat(), (PI / 4).toFloat()) else 0f) / fps
        dob.rotation = 0f
        startScale = randomiseRange(smoke.startScaleRange.min, smoke.startScaleRange.max)
        dob.scaleX = startScale
        dob.scaleY = startScale
        scaleDelta = smoke.scaleSpeed / fps
        dob.visible = true
        // Runs one tick at once so the sprite shows its start alpha and position straight away.
        motionTick(currentMs)
    }

    companion object {
        /**
         * Uniform value from min up to max.
         */
        private fun randomiseRange(min: Float, max: Float): Float =
            (min + Math.random() * (max - min)).toFloat()
    }
}
