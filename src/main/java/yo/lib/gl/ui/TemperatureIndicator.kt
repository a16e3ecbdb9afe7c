package yo.lib.gl.ui

import app.moment.MomentModel
import font.FontStyle
import rs.lib.gl.ui.Control
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/**
 * The temperature of the moment model in the HUD, where the inspector folds; expandable while a tap
 * may open it.
 */
class TemperatureIndicator(val momentModel: MomentModel) : Control() {
    @JvmField
    val onExpandableChange = EventDispatcher<Event>()
    private var expandable = false
    var fontStyle: FontStyle? = null
        private set

    fun setFontStyle(style: FontStyle) {
        fontStyle = style
        invalidate()
    }

    fun isExpandable(): Boolean = expandable

    fun setExpandable(value: Boolean) {
        if (expandable == value) return
        expandable = value
        onExpandableChange.dispatch(null)
    }
}
