/*
 * A quad sprite named landscapeStub, coloured with the atmosphere colour read once when it is
 * built, so later colour changes don't reach it.
 */
package yo.lib.gl.stage.landscape

import rs.lib.mp.pixi.QuadSprite
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Fills the land of a view with the colour of the air while the land art loads.
 */
class LandscapeStubOfSky(view: LandscapeView) : QuadSprite() {
    init {
        name = "landscapeStub"
        color = view.context.atmosphere.color
    }
}
