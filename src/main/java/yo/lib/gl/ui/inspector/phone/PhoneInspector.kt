package yo.lib.gl.ui.inspector.phone

import font.FontStyle
import yo.lib.gl.ui.inspector.Inspector

/**
 * The phone inspector: the moment's weather in the font colour, with the wind in its own style.
 */
class PhoneInspector : Inspector() {
    @JvmField
    var windFontStyle: FontStyle? = null
    var fontColor = 0xffffff
}
