/*
 * A static part at distance 500 that takes snow in winter.
 */
package app.landscape.horses

import yo.lib.gl.stage.landscape.parts.StaticObjectPart

/**
 * The lone tree in the middle of the field.
 */
class SingleTreePart(contentId: String) : StaticObjectPart(contentId, 500f) {
    init {
        snowInWinter = true
    }
}
