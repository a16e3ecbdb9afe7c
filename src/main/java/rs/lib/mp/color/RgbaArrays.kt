/*
 * Unpacks the three 8-bit channels to 0 to 1 floats at out[0..2], ignoring any top byte, and
 * stores alpha unchanged, so out needs at least four slots.
 */
package rs.lib.mp.color

/**
 * Writes into rgba float arrays.
 */
object RgbaArrays {
    /**
     * Writes a 0xRRGGBB colour into out's rgb and alpha into out[3].
     */
    @JvmStatic
    fun writeRgba(out: FloatArray, rgb: Int, alpha: Float) {
        out[0] = ((rgb shr 16) and 0xff) / 255f
        out[1] = ((rgb shr 8) and 0xff) / 255f
        out[2] = (rgb and 0xff) / 255f
        out[3] = alpha
    }
}
