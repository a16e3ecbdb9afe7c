/*
 * Holds a clock widget's style; icon ignores its context and returns the icon-set name it was
 * given.
 */
package yo.widget

import android.content.Context

/**
 * The style of a clock widget: theme, text colour, bold font and icon set.
 */
class WidgetInfo(val theme: Theme, val color: Int, val bold: Boolean, private val iconSet: String) {
    enum class Theme {
        THEME_DEVICE, THEME_DARK, THEME_LIGHT
    }

    fun icon(context: Context): String = iconSet
}
