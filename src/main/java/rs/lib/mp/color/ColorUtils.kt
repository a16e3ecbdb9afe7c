/*
 * Works on packed colour ints and 8-float transforms. setColor and tint build a transform,
 * multiplyColorTransforms chains two, and multiply, luminance and withAlpha act on ints.
 */
package rs.lib.mp.color

/**
 * Colour ints and colour transforms. A transform has 8 floats: rgb offsets [0..2], alpha multiplier
 * [3], rgb multipliers [4..6] and alpha offset [7]; a colour c becomes c * multiplier + offset.
 */
object ColorUtils {
    /**
     * The identity transform: zero offsets and all multipliers 1.
     */
    @JvmStatic
    fun newColorTransform(): FloatArray = floatArrayOf(0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f)

    @JvmStatic
    fun createColorTransform(): FloatArray = newColorTransform()

    @JvmStatic
    fun createTransform(): FloatArray = newColorTransform()

    /**
     * Applies a, then b: out = a followed by b. A null a copies b.
     */
    @JvmStatic
    fun multiplyColorTransforms(a: FloatArray?, b: FloatArray, out: FloatArray?): FloatArray {
        val result = out ?: newColorTransform()
        if (a == null) {
            b.copyInto(result)
            return result
        }
        for (i in 0..2) {
            // Applying a then b gives c*a4*b4 + a0*b4 + b0. Example: a (multiplier 0.5, offset
            // 0.1) then b (0.5, 0.2) gives multiplier 0.25 and offset 0.25.
            val offset = a[i] * b[i + 4] + b[i]
            result[i + 4] = a[i + 4] * b[i + 4]
            result[i] = offset
        }
        // Alpha follows the same rule, with the multiplier at 3 and the offset at 7.
        val alphaOffset = a[7] * b[3] + b[7]
        result[3] = a[3] * b[3]
        result[7] = alphaOffset
        return result
    }

    /**
     * Channel by channel product of two argb colours.
     */
    @JvmStatic
    fun multiply(c1: Int, c2: Int): Int {
        var result = 0
        for (shift in 0..24 step 8) {
            // ushr keeps the alpha byte unsigned. Integer division truncates, so 128 with 128
            // gives 64, while 255 with 255 stays 255.
            val v = ((c1 ushr shift) and 0xff) * ((c2 ushr shift) and 0xff) / 255
            result = result or (v shl shift)
        }
        return result
    }

    /**
     * Sets the rgb multipliers to the colour and the alpha multiplier, with no offsets.
     */
    @JvmStatic
    fun setColor(ct: FloatArray, rgb: Int, alpha: Float) {
        ct[0] = 0f
        ct[1] = 0f
        ct[2] = 0f
        ct[3] = alpha
        ct[4] = ((rgb shr 16) and 0xff) / 255f
        ct[5] = ((rgb shr 8) and 0xff) / 255f
        ct[6] = (rgb and 0xff) / 255f
        ct[7] = 0f
    }

    /**
     * Moves the colour toward rgb by amount, 0 leaving it and 1 replacing it.
     */
    @JvmStatic
    fun tint(ct: FloatArray, rgb: Int, amount: Float) {
        val keep = 1f - amount
        // Alpha entries 3 and 7 are left unchanged. Example: amount 0.25 toward a channel of 200
        // gives an offset of about 0.196 and a multiplier of 0.75.
        ct[0] = ((rgb shr 16) and 0xff) / 255f * amount
        ct[1] = ((rgb shr 8) and 0xff) / 255f * amount
        ct[2] = (rgb and 0xff) / 255f * amount
        ct[4] = keep
        ct[5] = keep
        ct[6] = keep
    }

    /**
     * Relative luminance of an rgb colour, 0 to 1.
     */
    @JvmStatic
    fun luminance(rgb: Int): Float {
        val r = ((rgb shr 16) and 0xff) / 255f
        val g = ((rgb shr 8) and 0xff) / 255f
        val b = (rgb and 0xff) / 255f
        // The weights act on the 0 to 1 channel values as they are, so pure green gives 0.7152.
        return 0.2126f * r + 0.7152f * g + 0.0722f * b
    }

    /**
     * The rgb colour with alpha (0 to 1) in the top byte.
     */
    @JvmStatic
    fun withAlpha(rgb: Int, alpha: Float): Int {
        // Adding 0.5 before truncating rounds to nearest, so alpha 0.5 gives 128; any top byte
        // already in rgb is replaced.
        val a = (alpha.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        return (a shl 24) or (rgb and 0xffffff)
    }
}
