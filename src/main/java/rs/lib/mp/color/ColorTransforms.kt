/*
 * A front for ColorUtils transforms plus two builders: a light transform that shades a tint, and a
 * cover transform that blends in an argb colour.
 */
package rs.lib.mp.color

object ColorTransforms {
    @JvmStatic
    fun create(): FloatArray = ColorUtils.newColorTransform()

    /**
     * Writes a followed by b into out and returns out.
     */
    @JvmStatic
    fun combine(a: FloatArray, b: FloatArray, out: FloatArray): FloatArray = ColorUtils.multiplyColorTransforms(a, b, out)

    /**
     * Appends t2 to t: t becomes t followed by t2.
     */
    @JvmStatic
    fun concat(t: FloatArray, t2: FloatArray) {
        // t is copied first so the product can be written back into t.
        ColorUtils.multiplyColorTransforms(t.copyOf(), t2, t)
    }

    @JvmStatic
    @JvmOverloads
    fun setColor(ct: FloatArray, rgb: Int, alpha: Float = 1f) {
        ColorUtils.setColor(ct, rgb, alpha)
    }

    @JvmStatic
    fun setColorTransform(ct: FloatArray, rgb: Int, alpha: Float) {
        ColorUtils.setColor(ct, rgb, alpha)
    }

    /**
     * An Int third argument picks this overload over the Float alpha one; it means a cover colour
     * with alpha 1.
     */
    @JvmStatic
    fun setColorTransform(ct: FloatArray, rgb: Int, cover: Int) = setColorTransform(ct, rgb, cover, 1f)

    /**
     * Multiplies by the tint, lit by the light's colour by amount (0 shade, 1 full light).
     */
    @JvmStatic
    fun fillLightTransform(ct: FloatArray, tint: Int, light: Int, amount: Float) {
        ColorUtils.setColor(ct, ColorUtils.multiply(tint, light), 1f)
        // Here i values 4, 5 and 6 read the tint's red, green and blue bytes. At amount 1 the
        // multiplier is tint times light; at amount 0 it is 60 percent of the tint.
        for (i in 4..6) ct[i] = ct[i] * amount + ((tint shr (8 * (6 - i))) and 0xff) / 255f * 0.6f * (1 - amount)
    }

    /**
     * Multiplies by rgb, then adds cover, an argb colour weighted by its own alpha.
     */
    @JvmStatic
    fun setColorTransform(ct: FloatArray, rgb: Int, cover: Int, alpha: Float) {
        ColorUtils.setColor(ct, rgb, alpha)
        val coverAlpha = ((cover ushr 24) and 0xff) / 255f
        ct[0] = ((cover shr 16) and 0xff) / 255f * coverAlpha
        ct[1] = ((cover shr 8) and 0xff) / 255f * coverAlpha
        ct[2] = (cover and 0xff) / 255f * coverAlpha
        // Example: a cover alpha of 0.5 keeps half the multiplied colour and adds half the cover
        // colour.
        ct[4] *= 1f - coverAlpha
        ct[5] *= 1f - coverAlpha
        ct[6] *= 1f - coverAlpha
    }
}
