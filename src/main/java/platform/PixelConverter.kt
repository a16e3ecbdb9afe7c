package platform

import android.content.Context

object PixelConverter {
    @JvmStatic
    fun toPixels(dp: Int, context: Context): Float = dp * context.resources.displayMetrics.density
}
