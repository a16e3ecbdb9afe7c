/*
 * Reads its text colour and alpha from the stage's UI manager on each access, falling back to the
 * defaults off the stage or when a value is missing or, for alpha, not a number.
 */
package yo.lib.gl.ui.inspector.classic

import app.moment.MomentModel
import yo.lib.gl.ui.inspector.Inspector

/**
 * The tablet inspector: lines of weather details in the theme's text colour and alpha.
 */
class ClassicInspector(momentModel: MomentModel) : Inspector(momentModel) {
    val textColor: Int
        get() = stage?.uiManager?.getColor("color") ?: 0xffffff

    val textAlpha: Float
        get() = (stage?.uiManager?.getValue("alpha") as? Number)?.toFloat() ?: 1f
}
