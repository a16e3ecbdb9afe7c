/*
 * Turns the wind speed of a landscape store into a fluctuating speed. A DynamicWindSpeedGenerator
 * ticking at 5 fps produces the values. Attaching a context, or a wind or speed change in it,
 * calls update, which retunes the generator's base value, radius and acceleration. Each generator
 * change is re-dispatched on onChange. play starts and stops the generator.
 */
package yo.lib.gl.stage.util

import kotlin.math.abs
import n5.DebugLog
import landscape.LandscapeContextDelta
import store.LandscapeStore
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventDispatcher

class DynamicWindModel {
    private var landscapeContext: LandscapeStore? = null
    @JvmField
    var onChange = EventDispatcher<Any>()
    var play: Boolean
        get() = this.generator.isPlay
        set(value) {
            this.generator.isPlay = value
        }
    val speed: Float
        get() = this.generator.value
    private val generator = DynamicWindSpeedGenerator()

    init {
        this.generator.fps = 5f
        this.generator.onChange.add(::onWindGeneratorChange)
    }

    /**
     * A second non-null context is refused with a warning, so switching contexts requires passing
     * null first. Passing null detaches the listener without calling update.
     */
    fun setContext(landscapeContext: LandscapeStore?) {
        if (this.landscapeContext != null) {
            if (landscapeContext != null) {
                DebugLog.warn("DynamicWindModel, context is already set")
                return
            }
        }
        if (this.landscapeContext == landscapeContext) return
        this.landscapeContext?.onChange?.remove(::onLandscapeContextChange)
        this.landscapeContext = landscapeContext
        landscapeContext?.onChange?.add(::onLandscapeContextChange)
        if (landscapeContext == null) return
        this.update()
    }

    private fun onLandscapeContextChange(e: DeltaEvent) {
        if (landscapeContext == null) return
        val delta = e.delta as LandscapeContextDelta
        // Changes other than wind or speed leave the generator as it is.
        if (delta.windChanged || delta.speedChanged) {
            this.update()
        }
    }

    private fun onWindGeneratorChange(value: Any?) {
        this.onChange.dispatch(null)
    }

    /**
     * Example: a context speed of 4 with a weather speed of 6 gives radius 2, so targets fall in
     * 2..6 with acceleration 4. With a weather speed of 3, the radius is 0.2×4 = 0.8, giving
     * 3.2..4.8. A NaN speed becomes 0.
     */
    private fun update() {
        val landscapeContext = this.landscapeContext ?: return
        var v = landscapeContext.getWindSpeed()
        if (v.isNaN()) v = 0f
        var modelV = landscapeContext.weather.wind.speed.getValue()
        if (modelV.isNaN()) modelV = 0f
        var maxR = abs(0.2f * v)
        if (abs(modelV) > abs(v)) {
            maxR = abs(modelV) - abs(v)
        }
        val acceleration = abs(v / 1f)
        // The initial velocity is always 0, so each segment starts from rest and accelerates at
        // |v|.
        val velocity = 0 * acceleration
        val functor = DynamicWindSpeedGenerator.SimpleInterpolationFunctor(velocity, acceleration)
        this.generator.setRadius(maxR)
        this.generator.interpolationFunctor = functor
        this.generator.baseValue = v
    }

    fun dispose() {
        this.generator.onChange.remove(::onWindGeneratorChange)
        this.generator.dispose()
        landscapeContext?.onChange?.remove(::onLandscapeContextChange)
        landscapeContext = null
    }
}
