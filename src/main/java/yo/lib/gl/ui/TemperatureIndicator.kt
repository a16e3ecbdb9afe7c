/*
 * Shows the formatted temperature of the moment model's weather in a text field centred in the
 * control. While on the stage it listens to the model's delta signal and rewrites the text on each
 * change. The text field is made on the first update that finds a font style, either from
 * setFontStyle or from the theme. setExpandable tells onExpandableChange listeners when the flag
 * flips.
 */
package yo.lib.gl.ui

import app.moment.MomentModel
import app.text.TextField
import font.FontStyle
import rs.lib.gl.ui.Control
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import weather.WeatherText

/**
 * The temperature of the moment model in the HUD, centred in the indicator's size and updated with
 * each change of the model while on the stage; the inspector folds into it, and it is expandable
 * while a tap may open it.
 */
class TemperatureIndicator(val momentModel: MomentModel) : Control() {
    @JvmField
    val onExpandableChange = EventDispatcher<Event>()
    private var expandable = false
    private var text: TextField? = null
    var fontStyle: FontStyle? = null
        private set

    /**
     * Kept in a field so the very lambda added to the signal can be removed again.
     */
    private val onModelChange: (DeltaEvent?) -> Unit = { update() }

    fun setFontStyle(style: FontStyle) {
        fontStyle = style
        text?.setStyle(style)
        invalidate()
    }

    fun isExpandable(): Boolean = expandable

    fun setExpandable(value: Boolean) {
        // Equal values return early, so listeners only hear real changes.
        if (expandable == value) return
        expandable = value
        onExpandableChange.dispatch(null)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.deltaSignal.add(onModelChange)
        // Run right after subscribing, so the text is current without waiting for the first
        // change.
        update()
    }

    override fun doStageRemoved() {
        momentModel.deltaSignal.remove(onModelChange)
        super.doStageRemoved()
    }

    private fun update() {
        // A set font style wins over the theme's; with neither, nothing is made until a later
        // update finds one.
        val style = fontStyle ?: findTheme()?.temperatureFontStyle ?: return
        val field = text ?: TextField(style).also {
            text = it
            addChild(it)
        }
        field.setText(WeatherText.formatTemperature(momentModel.weather, false, false))
        invalidate()
    }

    override fun doLayout() {
        val field = text ?: return
        // A NaN width or height means none was set, so the text's own size is used; e.g. a 100
        // wide indicator with a 40 wide text puts it at x 30.
        val w = if (width.isNaN()) field.width else width
        val h = if (height.isNaN()) field.height else height
        setSizeInternal(w, h)
        field.x = (w - field.width) / 2
        field.y = (h - field.height) / 2
    }
}
