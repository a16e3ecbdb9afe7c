/*
 * Rounds to the nearest Int with halves going up, so 2.5 gives 3 and -2.5 gives -2.
 */
package math

object PixelMath {
    @JvmStatic
    fun round(value: Double): Int = Math.round(value).toInt()
}
