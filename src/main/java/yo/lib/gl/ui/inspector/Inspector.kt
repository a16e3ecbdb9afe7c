/*
 * Base for the weather detail views: holds the font styles and an optional skin kept at the bottom
 * of the child list. It sizes itself to the lowest bottom edge of its visible sized children and
 * stretches the skin to match; PhoneInspector fills in its content first and then calls this
 * layout.
 */
package yo.lib.gl.ui.inspector

import app.moment.MomentModel
import font.FontStyle
import rs.lib.gl.ui.Control
import rs.lib.gl.ui.Skin
import rs.lib.mp.pixi.SizedObject

/**
 * The weather details of the moment model on a skin, as tall as its content.
 */
open class Inspector(val momentModel: MomentModel) : Control() {
    @JvmField
    var fontStyle: FontStyle? = null
    @JvmField
    var smallFontStyle: FontStyle? = null
    @JvmField
    var temperatureFontStyle: FontStyle? = null
    var skin: Skin? = null
        set(value) {
            // The old skin is detached first, and the new one goes to index 0 so it stays behind
            // the content.
            field?.let { removeChild(it) }
            field = value
            value?.let { addChildAt(it, 0) }
            invalidate()
        }
    var isCrumbBarVisible = true
        private set

    fun setCrumbBarVisible(value: Boolean) {
        if (isCrumbBarVisible == value) return
        isCrumbBarVisible = value
        invalidate()
    }

    override fun doLayout() {
        var h = 0f
        for (child in children) {
            // Hidden children and the skin are left out, so only shown content sets the height.
            if (child !== skin && child.isVisible && child is SizedObject) h = maxOf(h, child.y + child.height)
        }
        setSizeInternal(width, h)
        skin?.let {
            it.setSize(width, h)
            it.validate()
        }
    }
}
