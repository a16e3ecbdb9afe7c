/*
 * Drives a puff-based smoke emitter on a fixed-delay timer. On each tick it advances its own clock
 * by the timer delay. It may then fade the whole emitter in or out, and may ease the current wind
 * toward the target. Last, it ticks every live puff and spawns a new one when the spawn time is
 * due. Finished puffs move to a pool and requestPuff reuses them, so their sprites stay in the
 * puff container. Changes to wind or temperature run update(), which lets a subclass retune the
 * shared parameters in doUpdate and then pushes them to live puffs. A DynamicWindSpeedGenerator
 * varies the wind and sets windDx, which puffs read as horizontal drift.
 */
package yo.lib.gl.effects.smoke

import app.time.DelayTimer
import random.RandomUtils
import java.util.ArrayList
import kotlin.math.abs
import kotlin.math.roundToInt
import mathutil.Interpolation.interpolate
import range.FloatRange
import n5.DebugLog
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureRegion
import yo.lib.gl.stage.util.DynamicWindSpeedGenerator

abstract class Smoke(private val puffSubTextures: Array<TextureRegion>, private val puffContainer: DisplayObjectContainer? = null) : DisplayObjectContainer() {

    @JvmField
    protected var currentWindSpeed: Float = 0f
    @JvmField
    var emitterDx = 0f
    @JvmField
    var emitterDy = 0f
    /**
     * Absolute ms of the next spawn; -1 makes the next tickPuffs spawn at once.
     */
    private var myNextPuffMs = 0L
    private var smoothWind = false
    var temperature: Float = 0f
        set(value) {
            // Every assignment, even of an equal value, re-runs update and so reaches all live
            // puffs.
            field = value
            update()
        }
    private var visibilityAlpha = 0f
    @JvmField
    var windDx = 0f
    var windSpeed: Float = 0f
        set(value) {
            // NaN and unchanged values are ignored, so update is not re-run for them.
            if (value.isNaN()) {
                DebugLog.log("Smoke.setWindSpeed(), windSpeed instanceof Float.NaN")
                return
            }
            val oldValue = field
            if (oldValue == value) return
            field = value
            // Without smoothWind the current speed jumps to the target; with it, tickSmoothWind
            // closes the gap step by step.
            if (currentWindSpeed != value && !smoothWind) {
                currentWindSpeed = value
            }
            updateWindGenerator(currentWindSpeed)
            update()
        }
    var generating: Boolean = true
    private val myPuffs = ArrayList<Puff>()
    private var myPuffPool = ArrayList<Puff>()
    @JvmField
    var spawnIntervalRange = FloatRange(100f, 400f)
    @JvmField
    var startAlpha: Float = 0.2f
    @JvmField
    var topAlpha: Float = 1f
    /**
    ms when puff reaches full alpha
     */
    @JvmField
    var topAlphaPhaseMs = 500L
    /**
    ms when puff starts fading
     */
    @JvmField
    var fadeAlphaPhaseMs = 1000L
    @JvmField
    var alphaSpeed = 0.05f
    @JvmField
    var startScaleRange = FloatRange(0.1f, 0.15f)
    @JvmField
    var scaleSpeed = 0.1f
    @JvmField
    var spreadRadius = 1f
    @JvmField
    var rotationEnabled = true
    @JvmField
    var windPuffFactor = 0.34f
    /**
     * With timeScale 1 the delay is 66.666664 truncated to 66 ms, which gives about 15.15 ticks
     * per second.
     */
    @JvmField
    protected var tickTimer = DelayTimer((DebugLog.timeScale * 66.666664f).toLong())
    /**
     * NaN means no visibility fade is in progress. 0 holds the current visibility, and the sign of
     * the step gives the fade direction.
     */
    private var visibilityAlphaStep: Float = Float.NaN
    @JvmField
    var tempPoint = Point()

    private val motionTickListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            this@Smoke.motionTick()
        }
    }

    private val windGenerator = DynamicWindSpeedGenerator()
    /**
     * A simulated clock: motionTick advances it by the timer delay and does not re-read the system
     * time.
     */
    private var currentMs = System.currentTimeMillis()

    init {
        tickTimer.tickEvent.add(motionTickListener)
        windGenerator.fps = 5f
        windGenerator.onChange.addListener(::onGeneratorWindSpeedChange)
        update()
    }

    fun getGeneratorWindSpeed(): Float = windGenerator.value

    val tickDelay: Float
        get() = tickTimer.getDelay().toFloat()

    val ticksPerSecond: Float
        get() = 1000 / tickDelay

    val play: Boolean
        get() = tickTimer.isPlaying()

    // Approximate lifetime of a puff, in ms
    private fun computeSaturationTimeMs(): Long {
        // Example: fadeAlphaPhaseMs 1000, topAlpha 1, startAlpha 0 and alphaSpeed 0.05 give 1000 +
        // 20000 = 21000 ms.
        return (fadeAlphaPhaseMs + (topAlpha - startAlpha) / alphaSpeed * 1000f).toLong()
    }

    private fun disposePuffs() {
        val n = myPuffs.size
        for (i in 0 until n) {
            myPuffs[i].dispose()
        }
        myPuffs.clear()
    }

    private fun motionTick() {
        if (currentMs == -1L) {
            DebugLog.log("motionTick(), myCurrentMs instanceof undefined")
        }
        currentMs += tickTimer.getDelay()
        if (!visibilityAlphaStep.isNaN()) {
            // A finished fade-out stops the timer and skips moving puffs on this tick.
            if (tickVisibilityAlpha()) return
        }
        if (smoothWind) {
            tickSmoothWind()
        }
        tickPuffs(currentMs)
    }

    private fun onGeneratorWindSpeedChange(e: Any) {
        reflectGeneratorWindSpeed()
    }

    private fun reflectGeneratorWindSpeed() {
        val gv = windGenerator.value
        // Squaring keeps the sign but makes drift grow faster than the speed: gv = -3 with factor
        // 0.34 gives -3.06.
        windDx = gv * abs(gv) * windPuffFactor
    }

    private fun requestPuff(): Puff {
        val n = myPuffPool.size
        if (n != 0) {
            // Takes the most recently pooled puff; its sprite is already in the container.
            val puff = myPuffPool.removeAt(n - 1)
            puff.finished = false
            return puff
        }
        val items = puffSubTextures
        val subTexture = items[RandomUtils.randomInt(0, items.size - 1)]
        val dob = Sprite(subTexture)
        // Centred pivot, so rotation and scaling happen around the sprite's middle.
        dob.pivotX = dob.width / 2f
        dob.pivotY = dob.height / 2f
        val puff = Puff(dob, this)
        resolvePuffContainer().addChild(dob)
        return puff
    }

    private fun spawnPuff(currentMs: Long = -1L) {
        // -1 means the wall clock is used instead of the simulated one.
        val startMs = (if (currentMs == -1L) System.currentTimeMillis() else currentMs)
        val puff = requestPuff()
        myPuffs.add(puff)
        puff.start(startMs)
    }

    private fun tickPuffs(currentMs: Long) {
        var n = myPuffs.size
        var i = 0
        // The index only advances when a puff stays, because removeAt shifts later puffs down into
        // slot i.
        while (i < n) {
            val puff = myPuffs[i]
            puff.motionTick(currentMs)
            if (puff.finished) {
                myPuffs.removeAt(i)
                myPuffPool.add(puff)
                n--
            } else {
                i++
            }
        }
        if (generating) {
            // At most one puff spawns per tick, and the next spawn is due a random interval from
            // spawnIntervalRange after now.
            if (myNextPuffMs == -1L || myNextPuffMs <= currentMs) {
                myNextPuffMs = spawnIntervalRange.random().toLong() + currentMs
                spawnPuff(currentMs)
            }
        }
    }

    private fun tickSmoothWind() {
        // Adjusts on four of every five ticks, skipping counts divisible by 5. It steps 1 unit
        // toward the target, clamps at it, then re-runs update.
        if (tickTimer.getTickCount() % 5 != 0L) {
            if (currentWindSpeed < windSpeed) {
                currentWindSpeed += SMOOTH_WIND_DELTA
                if (currentWindSpeed > windSpeed) {
                    currentWindSpeed = windSpeed
                }
                updateWindGenerator(currentWindSpeed)
            } else {
                currentWindSpeed -= SMOOTH_WIND_DELTA
                if (currentWindSpeed < windSpeed) {
                    currentWindSpeed = windSpeed
                }
                updateWindGenerator(currentWindSpeed)
            }
            update()
        }
    }

    private fun tickVisibilityAlpha(): Boolean {
        // Returns true only when the fade-out reached zero and playback was stopped.
        visibilityAlpha += visibilityAlphaStep
        if (visibilityAlpha > 1.0f) {
            visibilityAlpha = 1.0f
            visibilityAlphaStep = 0.0f
        } else if (visibilityAlpha <= 0) {
            // The fade is over, so a later play is not stopped by it again.
            visibilityAlphaStep = Float.NaN
            setPlay(false)
            return true
        }
        this.alpha = visibilityAlpha
        return false
    }

    private fun update() {
        // doUpdate runs first so that startAlpha is derived from the subclass's topAlpha. Rounding
        // makes it 0 for any topAlpha below 10, e.g. 1 gives 0.05, which rounds to 0.
        doUpdate()
        startAlpha = (topAlpha * 0.05f).roundToInt().toFloat()
        if (currentMs == -1L) {
            DebugLog.log("updatePuffs(), currentMs instanceof undefined")
        }
        for (puff in myPuffs) {
            puff.onSmokeChange(currentMs)
        }
    }

    protected open fun doUpdate() {
    }

    private fun updateWindGenerator(windSpeed: Float) {
        val windSpeedF = abs(windSpeed)
        // The generator radius falls from 2 at calm to 0 at speed 5. base = |(5+speed)/2|, so a
        // speed of 3 gives base 4 and a functor of (1, 4).
        val radius = interpolate(windSpeedF, 0f, 5f, 2f, 0f)
        val base = abs((5 + windSpeed) / 2)
        val sif = DynamicWindSpeedGenerator.SimpleInterpolationFunctor(base / 4, base)
        windGenerator.baseValue = windSpeed
        windGenerator.setRadius(radius)
        windGenerator.interpolationFunctor = sif
        reflectGeneratorWindSpeed()
    }

    /**
     * Finished puffs are hidden and pooled, but their sprites stay in the container.
     */
    fun clearPuffs() {
        var i = 0
        val n = myPuffs.size
        if (n > 0) {
            do {
                val puff = myPuffs[i++]
                puff.finish()
                myPuffPool.add(puff)
            } while (i < n)
        }
        myPuffs.clear()
    }

    override fun doBeforeChildrenDispose() {
        disposePuffs()
        tickTimer.dispose()
        tickTimer.tickEvent.remove(motionTickListener)
        windGenerator.onChange.removeListener(::onGeneratorWindSpeedChange)
        windGenerator.dispose()
    }

    /**
     * Pre-simulates about one puff lifetime of ticks that end at currentMs, so the smoke appears
     * already flowing. For example, 21000 ms at delay 66 gives 318 ticks, and more than 500 are
     * cut to 200.
     */
    fun populate() {
        clearPuffs()
        currentWindSpeed = windSpeed
        visibilityAlpha = 1f
        visibilityAlphaStep = 0f
        // -1 makes the first pre-simulated tick spawn a puff.
        myNextPuffMs = -1
        update()
        val timeMs = computeSaturationTimeMs()
        var ticks = (timeMs.toFloat() / tickTimer.getDelay()).roundToInt()
        // Simulated time starts timeMs in the past, so puff start times fall before currentMs and
        // their elapsed times match on the next real tick.
        var time = currentMs - timeMs
        if (ticks > 500) {
            ticks = 200
            DebugLog.log("Smoke.populate(), too many ticks, n=$ticks")
        }
        if (ticks > 0) {
            var i = 0
            do {
                time += tickTimer.getDelay()
                tickPuffs(time)
                i++
            } while (i < ticks)
        }
        val n = myPuffs.size
        if (n > 50) {
            DebugLog.log("Smoke.populate(), too many puffs, n=$n")
        }
    }

    fun resolvePuffContainer(): DisplayObjectContainer {
        return puffContainer ?: this
    }

    /**
     * No-op if the state is unchanged. Starting also starts the wind generator and spawns one puff
     * at once when generating.
     */
    fun setPlay(value: Boolean) {
        if (tickTimer.isPlaying() == value) return
        tickTimer.setPlaying(value)
        windGenerator.isPlay = value
        if (!value) return
        if (generating) {
            spawnPuff(currentMs)
        }
    }

    /**
     * Sets a per-tick step that raises visibility by 1 over the saturation time in unscaled ticks.
     * For example, delay 66, timeScale 1 and 21000 ms give about 318 ticks and a step of about
     * 0.0031.
     */
    fun smoothStart() {
        setPlay(true)
        val timeMs = computeSaturationTimeMs()
        val x = tickTimer.getDelay() / DebugLog.timeScale
        val y = timeMs / x
        visibilityAlphaStep = 1 / y
    }

    fun smoothStop() {
        if (!play) return
        // Fades by 0.005 per tick: from full visibility that is 200 ticks, about 13.2 s at a 66 ms
        // delay, before tickVisibilityAlpha stops playback.
        visibilityAlphaStep = -VISIBILITY_DELTA
    }

    companion object {
        private const val SMOOTH_WIND_DELTA = 1f
        private const val VISIBILITY_DELTA = 0.005f
    }
}
