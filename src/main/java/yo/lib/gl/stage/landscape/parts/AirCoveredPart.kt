package yo.lib.gl.stage.landscape.parts

/**
 * A wide piece of land reaching from near to far; the air covers it as at the middle distance.
 */
class AirCoveredPart(contentId: String, nearDistance: Float, farDistance: Float) :
    StaticObjectPart(contentId, (nearDistance + farDistance) / 2)
