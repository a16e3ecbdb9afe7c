/*
 * Returns a fresh zeroed array of 16 floats with indexes 0, 5, 10 and 15 set to one.
 */
package rs.lib.mp.pixi

object MatrixUtil {
    /**
     * A 4x4 identity matrix, column-major as GL reads it.
     */
    fun create(): FloatArray {
        val m = FloatArray(16)
        m[0] = 1f
        m[5] = 1f
        m[10] = 1f
        m[15] = 1f
        return m
    }
}
