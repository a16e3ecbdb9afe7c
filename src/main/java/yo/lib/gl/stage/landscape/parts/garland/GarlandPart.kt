/*
 * Shows the part's display object only while isPartActive(2), content permission and the lamps all
 * hold, and tints it as light when shown. A part without a display object is left alone.
 */
package yo.lib.gl.stage.landscape.parts.garland

import landscape.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The New Year lights on the house: shown over the New Year fortnight, lit while the lamps are.
 */
class GarlandPart(name: String) : LandscapePart(name) {
    private fun update() {
        val dob = dob ?: return
        dob.isVisible = context.environment.isPartActive(2) && context.isContentAllowed() && context.light.isLightOn()
        if (dob.isVisible) setDistanceColorTransform(dob, distance, "light")
    }

    override fun doAttach() = update()

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light || delta.environment || delta.dayPart) update()
    }
}
