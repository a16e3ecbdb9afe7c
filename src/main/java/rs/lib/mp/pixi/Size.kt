/*
 * A mutable pair of float width and height.
 */
package rs.lib.mp.pixi

class Size(var width: Float, var height: Float)
