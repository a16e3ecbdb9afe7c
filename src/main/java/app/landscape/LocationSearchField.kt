/*
 * A button labelled with the translated search prompt on init; the two setters pass theme keys
 * straight to the button's content alpha and colour.
 */
package app.landscape

import locale.Localizer
import rs.lib.gl.ui.Button

/**
 * The field that leads to the location search: a button with the search prompt, its content in the
 * theme's colour and alpha under the given keys.
 */
class LocationSearchField : Button() {
    fun setAlphaKey(key: String?) = setContentAlphaKey(key)

    fun setColorKey(key: String?) = setContentColorKey(key)

    override fun doInit() {
        setText(Localizer.translate("Search"))
    }
}
