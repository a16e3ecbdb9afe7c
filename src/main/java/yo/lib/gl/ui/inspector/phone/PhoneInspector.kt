/*
 * Builds its text in layout rather than on change: a model change only invalidates, and the next
 * layout rewrites the lines and wind fields from the current weather before the base class sizes
 * the inspector. Both fields are made on the first layout that finds a font style, the wind field
 * falling back to the main style.
 */
package yo.lib.gl.ui.inspector.phone

import app.moment.MomentModel
import app.text.TextField
import font.FontStyle
import locale.Localizer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import weather.WeatherText
import yo.lib.gl.ui.inspector.Inspector
import kotlin.math.roundToInt

/**
 * The phone inspector: the moment's weather in the font colour, with the wind in its own style. It
 * shows the temperature, how it feels, the humidity and the wind of the moment model.
 */
class PhoneInspector(momentModel: MomentModel) : Inspector(momentModel) {
    @JvmField
    var windFontStyle: FontStyle? = null
    var fontColor = 0xffffff
    private var lines: TextField? = null
    private var wind: TextField? = null

    /**
     * Kept as a field so the same listener can be removed when leaving the stage.
     */
    private val onMomentChange = EventListener<DeltaEvent> { invalidate() }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.deltaSignal.add(onMomentChange)
    }

    override fun doStageRemoved() {
        momentModel.deltaSignal.remove(onMomentChange)
        super.doStageRemoved()
    }

    override fun doLayout() {
        val style = fontStyle ?: return
        val lines = lines ?: TextField(style).also {
            lines = it
            addChild(it)
        }
        val wind = wind ?: TextField(windFontStyle ?: style).also {
            wind = it
            addChild(it)
        }
        val weather = momentModel.weather
        // A NaN reading shows as a question mark, and other values are rounded to whole numbers,
        // e.g. 21.6 as 22°.
        val feelsLike = weather.feelsLike.getValue()
        val humidity = weather.humidity.getValue()
        lines.setColor(fontColor)
        lines.setText(Localizer.translate("Temperature") + " " + WeatherText.formatTemperature(weather, false, false) +
            "\n" + Localizer.translate("Feels like") + " " + (if (feelsLike.isNaN()) "?" else feelsLike.roundToInt().toString() + "°") +
            "\n" + Localizer.translate("Humidity") + " " + (if (humidity.isNaN()) "?" else humidity.roundToInt().toString() + "%"))
        val speed = weather.wind.speed.getValue()
        wind.setColor(fontColor)
        wind.setText(Localizer.translate("Wind") + " " + (if (speed.isNaN()) "?" else speed.roundToInt().toString() + " m/s"))
        // The wind text goes right under the three lines.
        wind.y = lines.getHeight()
        // Called last, so the height is measured from the fields as just placed.
        super.doLayout()
    }
}
