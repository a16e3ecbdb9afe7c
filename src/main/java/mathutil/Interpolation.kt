/*
 * Clamped linear mapping between two ranges, which MathUtil.interpolate calls.
 */
package mathutil

object Interpolation {
    /**
     * Maps v linearly from inMin..inMax to outMin..outMax; values outside the in range give the
     * nearer end of the out range.
     */
    @JvmStatic
    fun interpolate(v: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        // With in 10..20 and out 0..100, v = 15 gives t = 0.5 and a result of 50; v = 25 gives t =
        // 1.5, held at 1, so 100.
        val t = ((v - inMin) / (inMax - inMin)).coerceIn(0f, 1f)
        return outMin + t * (outMax - outMin)
    }
}
