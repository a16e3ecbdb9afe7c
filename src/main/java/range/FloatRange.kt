/*
 * Holds a mutable float interval and draws uniform random values from it.
 */
package range

class FloatRange(var min: Float, var max: Float) {
    /**
     * Math.random() is in [0, 1), so min 2 and max 4 give values from 2 up to, but not including,
     * 4.
     */
    fun random(): Float = min + (max - min) * Math.random().toFloat()
}
