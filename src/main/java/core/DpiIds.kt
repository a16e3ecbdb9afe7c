/*
 * Android density bucket names and their scale factors, matched by index.
 */
package core

import kotlin.math.abs

object DpiIds {
    val ids = arrayOf("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi")
    private val scales = floatArrayOf(0.75f, 1f, 1.5f, 2f, 3f, 4f)

    @JvmStatic
    fun names(): Array<String> = ids

    @JvmStatic
    fun idToScale(id: Int): Float = scales[id]

    /**
     * Picks the scale nearest the density, taking the first on ties: 2.6 is 0.6 from 2 and 0.4
     * from 3, so it gives index 4, xxhdpi.
     */
    fun closestId(density: Float): Int = scales.indices.minBy { abs(scales[it] - density) }
}
