/*
 * Hands out glyphs of its font; a null font throws on lookup.
 */
package app.text

/**
 * A font as laid out: the font and the distance between lines.
 */
class TextFormat(val font: Font?, val lineHeight: Float) {
    fun getGlyph(ch: Char): Glyph = checkNotNull(font).getGlyph(ch)
}
