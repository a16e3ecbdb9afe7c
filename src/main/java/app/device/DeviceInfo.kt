/*
 * Reports display and runtime metrics from the Android platform: screen density, a dpi derived
 * from it, the scaled touch slop and a memory summary. Every property recomputes on each read and
 * has no cache. The density, dpi and touch slop reads go through AppContext, so it must be ready
 * before any of them is accessed.
 */
package app.device

import android.os.Build
import android.util.DisplayMetrics
import android.view.ViewConfiguration
import app.platform.AppContext

object DeviceInfo {
    /**
     * Returns display density. For example, for 160dpi value is 1.0f.
     */
    @JvmStatic
    val screenDensity: Float
        get() {
            val model = Build.MODEL
            val manufacturer = Build.MANUFACTURER
            val displayMetrics: DisplayMetrics = AppContext.getContext().getResources().getDisplayMetrics()
            // For one specific manufacturer and model pair, density comes from DensityHelper
            // divided by the default 160 rather than from the display metrics; a helper value of
            // 480 gives 3.0.
            if ("Xiaomi".equals(
                    other = manufacturer,
                    ignoreCase = true
                ) && "Mi A1".equals(other = model, ignoreCase = true)
            ) {
                return DensityHelper.getScreenDensity() / DisplayMetrics.DENSITY_DEFAULT.toFloat()
            }
            return displayMetrics.density
        }

    @JvmStatic
    val dpi: Int
        get() = (DisplayMetrics.DENSITY_DEFAULT * screenDensity).toInt()

    @JvmStatic
    val touchSlop: Int
        get() = ViewConfiguration.get(AppContext.getContext()).getScaledTouchSlop()

    /**
     * Each figure uses integer division by 1024*1024, so values round down to whole megabytes.
     */
    @JvmStatic
    val memoryReport: String
        get() = "Memory..." +
                "\n\tAvailable: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "MB" +
                "\n\tConsumed: " + Runtime.getRuntime().totalMemory() / (1024 * 1024) + "MB" +
                "\n\tFree: " + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime()
            .totalMemory()) / (1024 * 1024) + "MB" +
                "\n\tRuntime.getRuntime().freeMemory(): " + Runtime.getRuntime().freeMemory() / (1024 * 1024) + "MB"
}
