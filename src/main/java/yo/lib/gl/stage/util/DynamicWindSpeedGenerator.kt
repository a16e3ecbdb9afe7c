/*
 * Produces a wind speed that wanders randomly around baseValue within a radius. A DelayTimer runs
 * only while isPlay is true. On each tick, value moves from lastValue toward a random target in
 * [min, max), following interpolationFunctor over the elapsed seconds. On reaching the target, it
 * picks a new one. Changing base, radius or fps sets lastValue to NaN, so the next tick starts a
 * new segment. Every value change is dispatched on onChange.
 */
package yo.lib.gl.stage.util

import n5.DebugLog
import kotlin.math.abs
import math.MathUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import app.time.DateFormatter
import app.time.DelayTimer

class DynamicWindSpeedGenerator {
    /**
     * Radii below and above baseValue. setRadius keeps the two equal.
     */
    private var loRadius = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidateInterpolation()
        }
    private var hiRadius = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidateInterpolation()
        }
    private val max: Float
        get() = this.baseValue + hiRadius
    private val min: Float
        get() = this.baseValue - loRadius
    /**
     * NaN is logged and ignored. A new base makes value jump to it at once.
     */
    var baseValue = 0f
        set(value) {
            if (value.isNaN()) {
                DebugLog.logException("v is NaN")
                return
            }
            if (field == value) return
            field = value
            this.value = value
            invalidateInterpolation()
        }
    var value = 0f
        private set
    fun setRadius(r: Float) {
        if (hiRadius == r && loRadius == r) return
        hiRadius = r
        loRadius = r
        invalidateInterpolation()
    }
    private val timer: DelayTimer
    private var isDebug = false
    @JvmField
    var onChange = EventDispatcher<Any>()
    private var debugDv = 0.05f
    private var lastTime: Long = 0L
    private var nextValue = 0f
    /**
     * NaN means there is no active segment, and the next tick must start one.
     */
    private var lastValue = Float.NaN
    var interpolationFunctor: InterpolationFunctor = SimpleInterpolationFunctor(1f, 5f)
    var fps: Float = 25f
        set(value) {
            if (field == value) return
            field = value
            validateDelay()
            invalidateInterpolation()
        }
    var isPlay: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            validateTimer()
        }


    init {
        setRadius(2f)
        // The 40 ms delay times timeScale is used until fps is set, which goes through
        // validateDelay.
        timer = DelayTimer((DebugLog.timeScale * 40f).toLong()).apply {
            onTick.add(::interpolationTick)
        }
    }

    /**
     * Steps value by debugDv and reverses direction once the next step would pass ±10.
     */
    private fun debugInterpolationTick() {
        val newValue = value + debugDv
        if (abs(newValue) > 10f) {
            debugDv = -debugDv
        }
        value += debugDv
        dispatchValueChange()
    }

    private fun dispatchValueChange() {
        this.onChange.dispatch(null)
    }

    /**
     * Example: from lastValue 4 toward nextValue 5 with v = 0 and a = 4: after 0.5 s, dv = 0.5 and
     * value = 4.5. After 0.8 s, dv = 1.28 exceeds 1, so value snaps to 5 and a new segment begins
     * from there.
     */
    private fun interpolationTick(e: Event) {
        if (isDebug) {
            debugInterpolationTick()
            return
        }
        if (lastValue.isNaN()) {
            startInterpolation(baseValue)
            return
        }

        val t = (DateFormatter.now() - lastTime) / 1000f
        var dv = interpolationFunctor.f(t)
        // The functor yields a distance, and its sign here follows the direction of the target.
        if (nextValue - lastValue < 0f) {
            dv = -dv
        }
        value = lastValue + dv
        if (abs(dv) > abs(nextValue - lastValue)) {
            value = nextValue
            dispatchValueChange()
            startInterpolation(value)
            return
        }
        dispatchValueChange()
    }

    private fun invalidateInterpolation() {
        lastValue = Float.NaN
    }

    private fun startInterpolation(v: Float) {
        lastValue = v
        lastTime = DateFormatter.now()
        // Math.random gives a target in [min, max), for example [2, 6) for base 4 and radius 2.
        nextValue = (min + Math.random() * (max - min)).toFloat()
    }

    private fun validateDelay() {
        // For example, fps 5 gives 200 ms times timeScale.
        val delay = MathUtils.clamp(0f, (1000 / fps) * DebugLog.timeScale).toLong()
        timer.delay = delay
    }

    private fun validateTimer() {
        val play = this.isPlay
        if (timer.isRunning == play) return
        if (play) {
            timer.start()
        } else {
            timer.stop()
        }
        // Stopping invalidates the segment, so resuming does not measure time from a stale
        // lastTime.
        if (!play) {
            invalidateInterpolation()
        }
    }

    fun dispose() {
        timer.onTick.remove(::interpolationTick)
        timer.stop()
    }

    abstract class InterpolationFunctor(v: Float, a: Float) {
        var v = v
        var a = a

        abstract fun f(t: Float): Float

    }

    class SimpleInterpolationFunctor(v: Float, a: Float) : InterpolationFunctor(v, a) {
        override fun f(t: Float): Float {
            // Distance after t seconds, starting at speed v under constant acceleration a. For
            // example, v = 0, a = 4, t = 0.5 gives 0.5.
            return v * t + a * t * t / 2
        }
    }
}
