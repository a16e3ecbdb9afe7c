/*
 * Measures a text's width in whole pixels with a Paint whose size follows textSize.
 */
package clockview

import android.content.Context
import android.graphics.Paint

class TextMeasurer(context: Context) {
    private val paint = Paint()

    var textSize: Int = 0
        set(value) {
            field = value
            paint.textSize = value.toFloat()
        }

    /**
     * Rounds up, so a text measuring 10.2 px counts as 11.
     */
    fun width(text: String): Int = Math.ceil(paint.measureText(text).toDouble()).toInt()
}
