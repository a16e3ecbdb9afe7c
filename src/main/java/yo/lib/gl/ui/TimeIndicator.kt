/*
 * Shows the moment model's local time in a text field made on the first update that finds the
 * theme's time font, and refreshes it on every change of the model while on the stage. Layout
 * sizes the control to the text plus a padding scaled by the UI scale, then lays out the skin; the
 * transparent skin is only stored here.
 */
package yo.lib.gl.ui

import app.moment.MomentModel
import app.text.TextField
import app.time.DateFormatter
import rs.lib.gl.ui.SkinnedControl
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObject

/**
 * The local time of the moment model on its default skin, in the theme's time font, sized to the
 * text with a padding and updated with each change of the model while on the stage; the
 * transparent skin is kept for a see-through look.
 */
class TimeIndicator(val momentModel: MomentModel) : SkinnedControl() {
    var transparentSkin: DisplayObject? = null
        private set
    private var text: TextField? = null

    private val onModelChange: (DeltaEvent?) -> Unit = { update() }

    fun setTransparentSkin(skin: DisplayObject?) {
        transparentSkin = skin
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.deltaSignal.add(onModelChange)
        update()
    }

    override fun doStageRemoved() {
        momentModel.deltaSignal.remove(onModelChange)
        super.doStageRemoved()
    }

    private fun update() {
        // Without a theme nothing is drawn until a later model change calls update again.
        val style = findTheme()?.timeFontStyle ?: return
        val field = text ?: TextField(style).also {
            text = it
            addChild(it)
        }
        val time = momentModel.moment.getLocalTime()
        // Minutes are padded to two digits and hours are not: 9:05, not 9:5 or 09:05.
        field.setText(DateFormatter.getHours(time).toString() + ":" + DateFormatter.getMinutes(time).toString().padStart(2, '0'))
        invalidate()
    }

    override fun doLayout() {
        val field = text ?: return
        val scale = stage?.uiManager?.scale ?: 1f
        val paddingX = 8 * scale
        // With scale 2 the padding is 16 by 8, so a 50 by 20 text makes an 82 by 36 control.
        val paddingY = 4 * scale
        setSizeInternal(field.width + 2 * paddingX, field.height + 2 * paddingY)
        field.x = paddingX
        field.y = paddingY
        layoutSkin()
    }
}
