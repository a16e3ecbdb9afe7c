/*
 * Animates a landscape windmill whose wheel spins at a rate set by wind speed, with colours and
 * night light following the landscape lighting. Attaching finds the wheel and its optional body
 * and light children, hooks the timer and runs update. Each timer tick then advances the rotation.
 */
package app.windmill

import display.DisplayUtil
import kotlin.math.PI
import landscape.LandscapeContextDelta
import store.LandscapeStore
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.mp.gl.landscape.core.LandscapePart

class WindmillPart(path: String, distance: Float) : LandscapePart(path) {
    private lateinit var wheel: DisplayObject
    private var body: DisplayObject? = null
    private var light: DisplayObject? = null
    private var wheelAngle = 0f
    private val lightColor = ColorTransforms.create()

    init {
        this.distance = distance
        val base = StaticObjectPart("base", distance)
        add(base)
    }

    private val onSecondTick = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // Each tick adds rate times period: rate 1.745 with a 500 ms delay adds about 0.87.
            val timerPeriod = context.timer.delay / 1000f
            val da = wheelAngle * timerPeriod
            wheel.rotation = wheel.rotation + da
        }
    }

    override fun doAttach() {
        context.timer.onTick.add(onSecondTick)

        // A child named wheel is required; the cast throws if it is missing.
        wheel = container.getChildByNameOrNull("wheel") as DisplayObject
        if (wheel is DisplayObjectContainer) {
            body = (wheel as DisplayObjectContainer).getChildByNameOrNull("body")
            light = (wheel as DisplayObjectContainer).getChildByNameOrNull("light")
        }
        update()
    }


    override fun doDetach() {
        context.timer.onTick.remove(onSecondTick)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.weather) {
            update()
            return
        }
        if (delta.light) {
            updateLight()
        }
    }

    fun update() {
        val wind = context.windSpeed
        // Wind squared is taken as degrees and converted: wind 10 gives 100·PI/180 ≈ 1.745, with
        // the sign of the wind kept.
        var angular = (wind * wind * PI / 180).toFloat()
        wheelAngle = if (wind >= 0) angular else -angular
        updateLight()
    }

    fun updateLight() {
        LandscapeStore.updateColorTransform(context, lightColor, distance)
        // Without a body child, the whole wheel is tinted.
        DisplayUtil.setColorTransform(body ?: wheel, lightColor)
        if (light == null) return
        light!!.setVisible(context.environment.isNight())
        // The light is shown only at night and only then gets its own "light" colour transform.
        if (!light!!.isVisible) return
        var transform = light!!.requestColorTransform()
        LandscapeStore.updateColorTransform(context, transform, distance, "light")
        light!!.applyColorTransform()
    }
}
