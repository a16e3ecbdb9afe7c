/*
 * A Control with one extra field, its font style, null until set.
 */
package widget

import font.FontStyle
import rs.lib.gl.ui.Control

/**
 * A control whose text is drawn in the theme's font style.
 */
class TextControl : Control() {
    var fontStyle: FontStyle? = null
}
