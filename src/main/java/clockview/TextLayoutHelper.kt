/*
 * Fits a text into a width with TextFitter and returns the fitted size, with top and bottom
 * padding, as TextBounds.
 */
package clockview

import android.content.Context
import mg.TextFitter

/**
 * A text's size in px and the padding above and below it.
 */
class TextBounds(val size: Float, val top: Int, val bottom: Int)

/**
 * Holds one TextFitter for the context, reused by every measure call.
 */
class TextLayoutHelper(context: Context) {
    private val fitter = TextFitter(context)

    /**
     * The size that fits the width (0: any width), from textSize down.
     */
    fun measure(maxWidth: Int, textSize: Int, text: String, lineSpacing: Int): TextBounds {
        val placement = fitter.fit(maxWidth, textSize, text, lineSpacing)
        return TextBounds(placement.textSize.toFloat(), placement.topPadding, placement.bottomPadding)
    }
}
