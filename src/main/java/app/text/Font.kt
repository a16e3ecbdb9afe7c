/*
 * Caches one Glyph per string. A miss measures the text, draws it white and anti-aliased into a
 * padded bitmap, and hands that to FontManager.place for a spot on the current page. clear empties
 * the cache so that glyphs are drawn again.
 */
package app.text

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import font.FontStyle
import rs.lib.mp.pixi.Frame
import rs.lib.mp.pixi.TextureRegion

/**
 * Draws its glyphs with Android's text renderer, once each, into its manager's page texture.
 */
class Font(private val manager: FontManager, val style: FontStyle) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(this@Font.style.family, Typeface.NORMAL)
        textSize = this@Font.style.size.toFloat()
        color = 0xffffffff.toInt()
    }
    private val glyphs = HashMap<String, Glyph>()
    private val bounds = Rect()
    private val ascent = -paint.fontMetrics.ascent

    fun getLineHeight(): Float {
        val m = paint.fontMetrics
        val h = m.descent - m.ascent + m.leading
        // Metrics that sum to zero or less fall back to the style's size.
        return if (h > 0f) h else style.size.toFloat()
    }

    fun getGlyph(ch: Char): Glyph = getGlyph(ch.toString())

    fun getGlyph(text: String): Glyph = glyphs.getOrPut(text) { createGlyph(text) }

    fun clear() {
        glyphs.clear()
    }

    private fun createGlyph(text: String): Glyph {
        val advance = paint.measureText(text)
        paint.getTextBounds(text, 0, text.length, bounds)
        // Blank text such as a space has empty bounds, so no bitmap is made, but the advance is
        // kept.
        if (bounds.isEmpty) {
            return Glyph(manager.emptyRegion(), 0f, 0f, advance)
        }
        val w = bounds.width() + 2 * PAD
        val h = bounds.height() + 2 * PAD
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Shifting by PAD minus the bounds puts the ink one pixel in from the edges. Bounds of
        // left 1, top -12, right 9 and bottom 3 give a 10 by 17 bitmap drawn at (0, 13).
        Canvas(bitmap).drawText(text, (PAD - bounds.left).toFloat(), (PAD - bounds.top).toFloat(), paint)
        val frame: Frame = manager.place(bitmap)
        // requirePage is read after place, since place may have just started a new page.
        val region = TextureRegion(manager.requirePage(), frame)
        // The y offset is minus the distance from the line's top, which sits ascent above the
        // baseline, down to the bitmap's top.
        return Glyph(region, (bounds.left - PAD).toFloat(), -(ascent + bounds.top - PAD), advance)
    }

    companion object {
        private const val PAD = 1
    }
}
