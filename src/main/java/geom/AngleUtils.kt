/*
 * Tests whether an angle lies on an arc of the circle, in radians.
 */
package geom

import kotlin.math.PI

object AngleUtils {
    private const val TWO_PI = (2 * PI).toFloat()

    /**
     * True when angle lies on the arc swept from a0 to a1, going down when decreasing. Angles are
     * in radians within [0, 2π); the start is left out and the end included.
     */
    @JvmStatic
    fun isBetween(a0: Float, a1: Float, angle: Float, decreasing: Boolean): Boolean {
        // Both distances are measured from a0 in the sweep's direction, adding 2π first so
        // remainders stay non-negative. With a0 6.0, a1 0.5, increasing and angle 0.2, the sweep
        // is about 0.78 and the distance about 0.48, so the result is true. When a0 equals a1 the
        // sweep is 0 and the result is always false.
        val sweep = if (decreasing) (a0 - a1 + TWO_PI) % TWO_PI else (a1 - a0 + TWO_PI) % TWO_PI
        val toAngle = if (decreasing) (a0 - angle + TWO_PI) % TWO_PI else (angle - a0 + TWO_PI) % TWO_PI
        return toAngle > 0 && toAngle <= sweep
    }
}
