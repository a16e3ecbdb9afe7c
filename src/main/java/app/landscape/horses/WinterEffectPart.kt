package app.landscape.horses

import yo.lib.gl.stage.landscape.parts.StaticObjectPart

/**
 * Frost over the field in winter.
 */
class WinterEffectPart : StaticObjectPart("frost_mc", 1000f) {
    override fun doUpdate() {
        val dob = dob ?: return
        dob.isVisible = context.info.season == "winter"
        if (dob.isVisible) setDistanceColorTransform(dob, distance, "snow")
    }
}
