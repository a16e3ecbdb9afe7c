/*
 * Uses 3000 as both its distance and its parallax distance, and takes snow in winter.
 */
package app.landscape.horses

import yo.lib.gl.stage.landscape.parts.StaticObjectPart

/**
 * The far hills, coloured by the air between them and the viewer.
 */
class ParallaxPart : StaticObjectPart("hills_mc", 3000f) {
    init {
        parallaxDistance = 3000f
        snowInWinter = true
    }
}
