package yo.lib.gl.ui.inspector.phone

import app.moment.MomentModel
import font.FontStyle
import yo.lib.gl.ui.inspector.Inspector

/**
 * The phone inspector: the moment's weather in the font colour, with the wind in its own style.
 */
class PhoneInspector(momentModel: MomentModel) : Inspector(momentModel) {
    @JvmField
    var windFontStyle: FontStyle? = null
    var fontColor = 0xffffff
}
