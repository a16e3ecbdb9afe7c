/*
 * Float helpers that Java calls as statics: interpolate clamps through Interpolation, map
 * extrapolates, and floor wraps kotlin.math.floor.
 */
package math

import mathutil.Interpolation

object MathUtil {
    /**
     * Clamps where map does not: with in 0..10 and out 0..100, v = 15 gives 100, where map gives
     * 150.
     */
    @JvmStatic
    fun interpolate(v: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        Interpolation.interpolate(v, inMin, inMax, outMin, outMax)

    /**
     * Maps v linearly from the in range to the out range, without clamping.
     */
    @JvmStatic
    fun map(v: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        outMin + (v - inMin) / (inMax - inMin) * (outMax - outMin)

    @JvmStatic
    fun floor(v: Float): Float = kotlin.math.floor(v)
}
