package app.bitmap

/**
 * Bitmap bookkeeping for debug reports; nothing registers bitmaps here, so it reports disabled.
 */
object BitmapManager {
    @JvmStatic
    fun isEnabled(): Boolean = false

    @JvmStatic
    fun getStatus(): String = "BitmapManager: disabled"
}
