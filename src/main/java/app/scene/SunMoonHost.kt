/*
 * Creates a SunGlow for this part's view and adds it to the container on attach, then disposes of
 * it on detach. doDetach relies on a prior doAttach, because the glow field is lateinit.
 */
package app.scene

import yo.lib.mp.gl.landscape.core.LandscapePart

class SunMoonHost : LandscapePart() {
    private lateinit var glow: SunGlow

    override fun doAttach() {
        val glow = SunGlow(this.view)
        container.addChild(glow)
        this.glow = glow
    }

    override fun doDetach() {
        glow.dispose()
    }
}
