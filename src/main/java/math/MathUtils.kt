/*
 * Static min and max helpers over kotlin.math for Java callers; clamp, clampMin and both
 * coerceAtLeast overloads all return the larger of their two arguments.
 */
package math

object MathUtils {
    @JvmStatic
    fun max(a: Float, b: Float): Float = kotlin.math.max(a, b)

    @JvmStatic
    fun min(a: Double, b: Double): Double = kotlin.math.min(a, b)

    /**
     * Called with no values, this throws NoSuchElementException, as Kotlin's min and max on an
     * empty array do; the vararg max below does the same.
     */
    @JvmStatic
    fun min(vararg values: Float): Float = values.min()

    @JvmStatic
    fun max(vararg values: Float): Float = values.max()

    /**
     * The value, not below min.
     */
    @JvmStatic
    fun clamp(min: Float, value: Float): Float = kotlin.math.max(min, value)

    @JvmStatic
    fun clampMin(min: Float, value: Float): Float = kotlin.math.max(min, value)

    @JvmStatic
    fun coerceAtLeast(value: Int, min: Int): Int = kotlin.math.max(value, min)

    @JvmStatic
    fun coerceAtLeast(value: Float, min: Float): Float = kotlin.math.max(value, min)
}
