/*
 * Answers whether a point given by x and y hits something.
 */
package yo.lib.gl.stage

interface IHitPointChecker {
    fun hitTestPoint(x: Float, y: Float): Boolean
}
