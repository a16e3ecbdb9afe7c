/*
 * Reads the system Resources' display metrics rather than an app context's, so no context is
 * needed.
 */
package app.device

import android.content.res.Resources

object DensityHelper {
    /**
     * The screen's dots per inch, as the display reports it.
     */
    @JvmStatic
    fun getScreenDensity(): Int = Resources.getSystem().displayMetrics.densityDpi
}
