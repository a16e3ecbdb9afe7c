/*
 * Works out, for a landscape view, where the sun and moon sit, how large and tinted they are and
 * how bright the sky shows. All of it is read live from the view's landscape context. start
 * subscribes to context changes and sends a first "sky" event. Each relevant change after that
 * sends another event with a SkyDelta telling whether the sun's visibility flipped, until stop
 * unsubscribes.
 */
package gd

import app.animation.FloatTween
import app.animation.PropertyAccessor
import landscape.LandscapeContextDelta
import palette.BrightnessCurve
import palette.NightSkyColors
import palette.SkyColorScheme
import palette.TwilightColors
import rs.lib.mp.color.ColorValue
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Point
import store.LandscapeStore
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Where the sky of a landscape view shows the sun and the moon, and in what colours, for the
 * moment of the landscape context. Points are in the view's pixels; the horizon is the view's sky
 * horizon level.
 */
class SkyModel(private val view: LandscapeView) {
    /**
     * Receives the "sky" DataEvents that update sends.
     */
    val events = EventDispatcher<DataEvent>()

    /**
     * How bright the sky shows, 0 dark to 1 as the moment has it.
     */
    var brightness = 1f
        set(value) {
            field = value
            // Setting brightness also sets the sky's alpha when the view has a sky, so tweening
            // the value fades the sky.
            view.skyPart.sky?.alpha = value
        }
    /**
     * Animates brightness through its setter, so every step of the tween reaches the sky's alpha.
     */
    val brightnessTween = FloatTween(this, object : PropertyAccessor<SkyModel, Float>("brightness") {
        override fun get(ob: SkyModel): Float = ob.brightness

        override fun set(ob: SkyModel, value: Float) {
            ob.brightness = value
        }
    })
    /**
     * Visibility at the last update, compared with the new value to report a change.
     */
    private var sunVisible = false
    private val onContextChange = EventListener<DeltaEvent> { e ->
        val delta = e.delta as LandscapeContextDelta
        // Only these parts of the context trigger an update; other changes send nothing.
        if (delta.all || delta.light || delta.weather || delta.environment || delta.dayPart) update(true)
    }

    val landscapeContext: LandscapeStore
        get() = view.context

    val time: Float
        get() = landscapeContext.environment.time.value

    val isNight: Boolean
        get() = landscapeContext.environment.isNight()

    /**
     * The sun's elevation at the local hour, in degrees.
     */
    fun getSunAngle(hour: Float): Float = landscapeContext.environment.sunElevation

    fun getSkyColor(sunAngle: Float): Int =
        if (sunAngle < -10) NightSkyColors.instance.getColor(sunAngle + 20) else SkyColorScheme.instance.getColor(sunAngle)

    val isSunVisible: Boolean
        get() = view.wantSky && landscapeContext.environment.sunElevation > -1

    val sunSize: Float
        get() = 66 * view.vectorScale

    val sunTint: Int
        get() = TwilightColors.instance.getColor(landscapeContext.environment.sunElevation)

    val sunAlpha: Float
        get() = 1 - 0.8f * landscapeContext.cloudCover

    val sunBrightness: Float
        get() = BrightnessCurve.instance.get(landscapeContext.environment.sunElevation)

    val glowScale: Float
        get() = 1f

    val moonSize: Float
        get() = 64 * view.vectorScale

    val moonTint: Int
        get() = if (isNight) 0xffffff else 0xdde6ff

    val latitude: Double
        get() = landscapeContext.momentModel.location.info?.latitude ?: 0.0

    fun getSunPoint(p: Point): Point {
        val sun = landscapeContext.getAstro().sun
        return place(sun.azimuth, sun.elevation, p)
    }

    fun getMoonPoint(p: Point): Point {
        val moon = landscapeContext.getAstro().moon
        return place(moon.azimuth, moon.elevation, p)
    }

    /**
     * The sky seen facing the equator: the south (north in the southern hemisphere) in the middle,
     * the horizon at the sky horizon level and 70 degrees up at the top.
     */
    private fun place(azimuth: Double, elevation: Double, p: Point): Point {
        // getHorizonY divides by vectorScale and this multiplies back, so h is skyHorizonLevel in
        // view pixels.
        val h = getHorizonY() * view.vectorScale
        val facing = if (latitude < 0) 0.0 else 180.0
        // Maps the azimuth's offset from facing into -1 up to 1, and the +540 keeps the remainder
        // non-negative. Azimuth 90 with facing 180 gives -0.5, which puts x at a quarter of the
        // width.
        val across = ((azimuth - facing + 540) % 360 - 180) / 180
        p.x = view.width * (0.5f + across.toFloat() * 0.5f)
        // Elevation 0 lands on the horizon and 70 at the top; a negative elevation falls below the
        // horizon.
        p.y = h - h * elevation.toFloat() / 70
        return p
    }

    /**
     * 0 for clear, 1 for some cloud, 2 for overcast.
     */
    fun getGlowAlpha(): Int = (landscapeContext.cloudCover * 2.99f).toInt()

    /**
     * How much daylight there is, 0 at night to 1 by day.
     */
    fun getDaylight(): Float = (sunBrightness - 0.18f) / 0.82f

    fun getHorizonY(): Float = view.skyHorizonLevel / view.vectorScale

    fun getGroundY(): Float = view.height / view.vectorScale

    fun getScale(): Float = view.vectorScale

    fun getOvercastTopColor(): Int = 0xe4e8ee

    fun getOvercastBottomColor(): Int = 0xa4abb5

    fun getMinSaturation(): Float = 0f

    /**
     * The colour the air lends the sun and the moon at a height: the air's colour, stronger near
     * the horizon.
     */
    val colorTable = ColorTable()

    inner class ColorTable {
        fun sample(y: Float, out: ColorValue): ColorValue {
            val h = view.skyHorizonLevel
            out.color = landscapeContext.atmosphere.color
            // y counts from the top, so alpha rises from 0 at y 0 to 0.6 at the horizon and stays
            // there below it. Halfway to the horizon it is 0.3, and a horizon level at or below 0
            // gives 0.
            out.alpha = if (h <= 0) 0f else (y / h).coerceIn(0f, 1f) * 0.6f
            return out
        }
    }

    fun start() {
        landscapeContext.onChange.add(onContextChange)
        // Sends a first event with changed set to false, so listeners learn the current
        // visibility.
        update(false)
    }

    fun stop() {
        landscapeContext.onChange.remove(onContextChange)
    }

    private fun update(changed: Boolean) {
        val visible = isSunVisible
        // The first update compares against false, so a sun that is already visible reports a
        // visibility change.
        val visibilityChanged = visible != sunVisible
        sunVisible = visible
        events.dispatch(DataEvent("sky", SkyDelta(changed, visibilityChanged)))
    }

    companion object {
        @JvmField
        val fadeCurve = FadeCurve()
    }

    class FadeCurve {
        /**
         * Eases 0..1 in and out.
         */
        fun curve(v: Float): Float = v * v * (3 - 2 * v)
    }
}
