/*
 * Gives the system display's density scale, which is 1 at 160 dpi, through one shared instance.
 */
package app.display

import android.content.res.Resources

/**
 * The screen the app draws on.
 */
class Display {
    fun getDpiScale(): Float = Resources.getSystem().displayMetrics.density

    companion object {
        @JvmStatic
        val instance = Display()
    }
}
