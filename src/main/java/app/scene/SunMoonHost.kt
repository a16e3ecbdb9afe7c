package app.scene

import yo.lib.mp.gl.landscape.core.LandscapePart

class SunMoonHost : LandscapePart() {
    private lateinit var box: SunGlow

    /**
     * Creates the glow on attach; doDetach disposes it.
     */
    override fun doAttach() {
        val sunMoonBox = SunGlow(this.view)
        container.addChild(sunMoonBox)
        this.box = sunMoonBox
    }

    /**
     * Requires a prior doAttach, otherwise the lateinit access throws.
     */
    override fun doDetach() {
        box.dispose()
    }
}
