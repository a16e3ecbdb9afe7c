package yo.lib.mp.gl.landscape.core

/**
 * Perspective of a landscape view: an object at depth z is drawn at scale / z.
 */
class Projector(var scale: Float)
