/*
 * Mutable camera shift and scale, defaulting to no shift at scale 1; the copy constructor
 * duplicates another transform's values.
 */
package yo.lib.mp.gl.landscape.model

/**
 * Where the camera looks at a landscape: the shift of the view and its scale.
 */
class LandscapeTransform() {
    var x = 0f
    var y = 0f
    var scale = 1f

    constructor(other: LandscapeTransform) : this() {
        x = other.x
        y = other.y
        scale = other.scale
    }
}
