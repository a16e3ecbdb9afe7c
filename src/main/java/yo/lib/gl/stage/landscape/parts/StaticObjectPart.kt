/*
 * Draws a static landscape object whose tint follows distance, season and weather, and can forward
 * taps. Attaching sets up tap handling and then runs doUpdate. A context change in season or
 * weather runs doUpdate again. doUpdate takes one of two paths: an object with a separate snow
 * child gets a distance transform on each child, and any other object is tinted as a whole with a
 * material picked from the snow flags.
 */
package yo.lib.gl.stage.landscape.parts

import events.EventSignal
import landscape.LandscapeContextDelta
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Frame
import rs.lib.mp.pixi.PixiEvent
import yo.lib.mp.gl.landscape.core.LandscapePart

open class StaticObjectPart(contentId: String, distance0: Float) : LandscapePart(contentId) {
    var hitRect: Frame? = null
    @JvmField
    var interactive = false
    var snowAlways = false
    @JvmField
    var snowInWinter = false
    val onTap = EventSignal<PixiEvent>()
    var material = "ground"
    private val tapListener = TapListener()
    private val handleTap = object : TapListener.Handler {
        override fun handle(e: PixiEvent) {
            onTap.dispatch(e)
        }
    }

    init {
        distance = distance0
    }

    protected override fun doAttach() {
        val dob = dob ?: return
        if (dob is DisplayObjectContainer) {
            dob.interactive = interactive
            // Taps are handled only when the display object is a container and interactive was set
            // before attach. onTap then re-dispatches each tap event.
            if (interactive) {
                if (hitRect != null) dob.hitRect = hitRect
                tapListener.listen(dob, handleTap)
            }
        }
        doUpdate()
    }

    protected override fun doDetach() {
        if (interactive) {
            tapListener.stop()
        }
    }

    protected override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.seasonChanged || delta.weather) {
            doUpdate()
        }
    }

    protected open fun doUpdate() {
        var material = material
        // && binds before ||, so snowAlways alone forces snow, while snowInWinter needs the winter
        // season. Only the local copy changes, and the material field keeps its value.
        if (snowAlways || snowInWinter && context.info.season == "winter") {
            material = "snow"
        }
        var snowMc = container.getChildByNameOrNull("snow_mc")
        if (snowMc == null) {
            snowMc = container.getChildByNameOrNull("snow")
        }
        // In this branch, snow shows only for snowAlways or winter, and snowInWinter is not read.
        // A body_mc or body child must exist, or the !! throws.
        if (snowMc != null) {
            var mainMc = container.getChildByNameOrNull("body_mc")
            if (mainMc == null) {
                mainMc = container.getChildByNameOrNull("body")!!
            }
            var isWinter = context.info.season == "winter"
            snowMc.visible = snowAlways || isWinter
            if (snowAlways || isWinter) {
                setDistanceColorTransform(snowMc, distance, "snow")
                setDistanceColorTransform(mainMc, distance)
            } else {
                setDistanceColorTransform(mainMc, distance)
            }
            return
        }

        val dob = dob ?: throw IllegalStateException("Required value was null.")
        val transform = dob.requestColorTransform()
        context.fillColorTransform(transform, distance, material)
        dob.applyColorTransform()
    }
}
