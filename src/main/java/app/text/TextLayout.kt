/*
 * Lays out a text field's string as positioned glyph sprites, wrapping lines and ordering
 * mixed-direction runs. layout() reads the text and format, then calls findLineBreak() repeatedly;
 * each call writes the next line's character span into the shared lineRange. Each line's
 * characters become glyph sprites, grouped into direction runs in runBuffer, and then placed run
 * by run. The sprite, line-start and line-width collections are the text field's own objects, so
 * layout() rewrites state the field itself holds.
 */
package app.text

import java.util.Vector

import kotlin.math.abs

import math.MathUtils

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite

internal class TextLayout(private val textField: TextField) {
    /**
     * Assigned at the start of layout(); findLineBreak() reads it, so it must only run from inside
     * layout().
     */
    private lateinit var text: String
    private val container: DisplayObjectContainer = textField.getTextContainer()
    /**
     * Per-line list of direction runs, each packed as glyph count in the low 16 bits and direction
     * level above them.
     */
    private val runBuffer = Vector<Int>()
    private val sprites = textField.getGlyphSprites()
    /**
     * Index of the first glyph of each line, followed by one final entry equal to the total glyph
     * count.
     */
    private val lineStarts = textField.getLineBreaks()
    private val lineWidths = textField.getLineWidths()
    /**
     * Out-parameter reused for every line: findLineBreak() fills start (inclusive) and end
     * (exclusive) character indices.
     */
    private val lineRange = textField.getLineRange()

    fun getSprites(): Vector<Sprite> {
        return sprites
    }

    /**
     * Rebuilds every sprite from scratch, then stores the widest line's width and the total height
     * on the text field.
     */
    fun layout() {
        text = textField.getText()
        val format = textField.getFontManager().getTextFormat(textField.style)
        val font = checkNotNull(format.font)
        val count = text.length
        lineStarts.clear()
        lineWidths.clear()
        sprites.clear()
        container.removeChildren()
        var spriteCount = sprites.size
        var glyphIndex = 0
        var lineY = 0f
        var lineHeight = format.lineHeight
        var maxLineWidth = 0f
        var searchFrom = 0

        // Ends when findLineBreak() finds no non-blank character left at or after searchFrom.
        while (findLineBreak(searchFrom, count, format, lineRange)) {
            lineStarts.add(glyphIndex)
            runBuffer.clear()

            val line = text.substring(lineRange.start, lineRange.end)
            var lineWidth = 0f

            if (line != "") {
                // Runs of characters by direction: 0 right-to-left, 1 left-to-right, 2 space.
                // Each run is stored as its length with the direction in the upper 16 bits.
                var lastCharLTR = 0
                // lastCharNeutral is the level of the run before the current one, and
                // countBeforeNeutral is the level of the run before that; -1 means no such run.
                var lastCharNeutral = -1
                var countBeforeNeutral = -1
                var countNeutral = 0
                // prevRunLength is the glyph count of the run just closed, and countNeutral is the
                // count of the run closed before it.
                var prevRunLength = 0
                var lineBuffer = 0
                var lineOffset = 0f
                var charIndex = lineRange.start
                while (charIndex < lineRange.end) {
                    val glyph: Glyph
                    var glyphEnd: Int
                    val ch = text[charIndex]

                    // Default level is 1; right-to-left classes and '%' give 0, and a space gives
                    // 2.
                    var charBidiLevel = 1
                    val dir = Character.getDirectionality(ch.code)
                    if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                            || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                            || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
                            || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE
                            || ch == '%') {
                        charBidiLevel = 0
                    }
                    if (ch == ' ') {
                        charBidiLevel = 2
                    }
                    // lineOffset is still zero only before any glyph advance is added, so the
                    // first glyph's level starts the first run.
                    if (lineOffset == 0f) {
                        lastCharLTR = charBidiLevel
                    }
                    if (lastCharLTR != charBidiLevel) {
                        // a single space between two left-to-right runs joins them into one run
                        if (lastCharLTR == 1
                                && lastCharNeutral == 2
                                && countBeforeNeutral == 1) {
                            // Worked trace for "ab cd" followed by a right-to-left character: the
                            // runs "ab"(1) and " "(2) are stored, then "cd" closes with
                            // countNeutral=2 and prevRunLength=1. The two stored runs are removed,
                            // and a single run of 2+1+2=5 with level 1 is pushed instead.
                            val bufferSize = runBuffer.size
                            runBuffer.removeAt(bufferSize - 1)
                            runBuffer.removeAt(bufferSize - 2)
                            lineBuffer += countNeutral + prevRunLength
                            lastCharNeutral = -1
                            countNeutral = -1
                        } else {
                            countNeutral = prevRunLength
                        }
                        // Run lengths above 0xffff would overflow into the level bits.
                        runBuffer.add(lineBuffer or (lastCharLTR shl 16))
                        countBeforeNeutral = lastCharNeutral
                        prevRunLength = lineBuffer
                        lineBuffer = 0
                        lastCharNeutral = lastCharLTR
                        lastCharLTR = charBidiLevel
                    }
                    // Counts glyphs, not characters: a multi-character cluster adds one, so run
                    // lengths match sprite indices.
                    lineBuffer++

                    if (isComplexScriptChar(ch.code) && ch.isLetter()) {
                        // Extends the cluster over following characters that pass
                        // isComplexScriptChar. The scan is bounded by the text end, not by the
                        // line end.
                        glyphEnd = charIndex + 1
                        while (glyphEnd < count) {
                            if (!isComplexScriptChar(text[glyphEnd].code)) {
                                break
                            }
                            glyphEnd++
                        }
                        val cluster = text.substring(charIndex, glyphEnd)
                        glyph = font.getGlyph(cluster)
                        // Steps back to the cluster's last character, so charIndex = glyphEnd + 1
                        // resumes right after the cluster.
                        glyphEnd--
                    } else {
                        glyph = format.getGlyph(ch)
                        glyphEnd = charIndex
                    }
                    val wasCreated = glyphIndex >= spriteCount
                    if (wasCreated) {
                        val newSprite = Sprite(glyph.texture, true)
                        newSprite.filtering = textField.filtering
                        sprites.add(newSprite)
                        container.addChild(newSprite)
                        spriteCount++
                    }
                    val sprite = sprites[glyphIndex]
                    if (!wasCreated) {
                        sprite.subTexture = checkNotNull(glyph.texture)
                    }
                    // x temporarily holds the glyph's width (offset plus advance); the placement
                    // loop below turns it into a position.
                    sprite.x = glyph.offsetX + glyph.advance.toFloat()
                    sprite.y = lineY - glyph.offsetY
                    sprite.colorTransform = textField.colorTransform
                    sprite.visible = true
                    lineOffset += glyph.advance
                    glyphIndex++
                    charIndex = glyphEnd + 1
                }
                // Closes the final run using the same single-space merge rule as inside the loop.
                if (lineBuffer > 0) {
                    if (lastCharLTR == 1 && lastCharNeutral == 2 && countBeforeNeutral == 1) {
                        val bufferSize = runBuffer.size
                        runBuffer.removeAt(bufferSize - 1)
                        runBuffer.removeAt(bufferSize - 2)
                        lineBuffer += countNeutral + prevRunLength
                    }
                    runBuffer.add(lineBuffer or (lastCharLTR shl 16))
                }
                // place the glyphs run by run, starting from the last run
                var lastIndex = glyphIndex - 1
                // Runs are taken from last to first, and lastIndex walks back through the line's
                // sprites. Left-to-right runs keep their glyph order, while levels 0 and 2 are
                // laid out reversed. Each sprite's stored width is swapped for the running
                // lineWidth, then added to it.
                val runCount = runBuffer.size
                for (r in 0 until runCount) {
                    val run = runBuffer[runCount - r - 1]
                    val isLTR = run shr 16
                    val runLength = run and 0xffff
                    for (k in 0 until runLength) {
                        val offset = if (isLTR == 1) runLength - k - 1 else k
                        val glyphSprite = sprites[lastIndex - offset]
                        val x = glyphSprite.x
                        glyphSprite.x = lineWidth
                        lineWidth += x
                    }
                    lastIndex -= runLength
                }
            }
            lineY += lineHeight
            // Absolute value guards against negative glyph widths producing a negative line width.
            val lineWidthAbs = abs(lineWidth)
            lineWidths.add(lineWidthAbs)
            maxLineWidth = MathUtils.max(lineWidthAbs, maxLineWidth)
            // Skips the character at the line end (the break space or newline); further blanks are
            // skipped by findLineBreak().
            searchFrom = lineRange.end + 1
        }
        textField.width = maxLineWidth
        textField.height = lineY
        textField.shadowDirty = true
        // Closing sentinel, so that the glyphs of line n span lineStarts[n] until lineStarts[n +
        // 1].
        lineStarts.add(glyphIndex)
    }

    /**
     * Returns false once only spaces and newlines remain. Otherwise it fills range with the next
     * line and returns true.
     */
    private fun findLineBreak(startIndex: Int, endIndex: Int, format: TextFormat, range: TextField.LineRange): Boolean {
        var startIndex = startIndex
        if (startIndex < endIndex) {
            // skip leading spaces and line breaks
            for (i in startIndex until endIndex) {
                val c = text[i]
                if (c != ' ' && c != '\n') {
                    startIndex = i
                    break
                }
                startIndex = i + 1
            }
        }
        // Also covers an empty text or a start at or past endIndex.
        if (startIndex >= endIndex) {
            return false
        }
        var lineOffset = 0f
        val maxWidth = textField.getMaxWidth()
        var i = startIndex
        while (i < endIndex) {
            var ch = text[i]
            // Walks back from the newline to the last character that is not CR, space or LF. Since
            // startIndex is itself non-blank, that search always succeeds.
            if ('\n' == ch && startIndex <= i) {
                // end the line after the last visible character before the line break
                for (j in i downTo startIndex) {
                    ch = text[j]
                    if ('\r' != ch && ' ' != ch && '\n' != ch) {
                        range.start = startIndex
                        range.end = j + 1
                        return true
                    }
                }
            }
            var glyph: Glyph? = null
            // Measures a whole cluster as one glyph. The cluster runs while following characters
            // are both complex-script and letters.
            if (isComplexScriptChar(ch.code)) {
                // Isolate complex script glyph
                var j = i + 1
                while (j < endIndex) {
                    val c2 = text[j]
                    if (isComplexScriptChar(c2.code) && c2.isLetter()) {
                        j++
                        continue
                    }
                    val lineText = text.substring(i, j)
                    val font = checkNotNull(format.font)
                    glyph = font.getGlyph(lineText)
                    break
                }
                // the run reaches the end of the text
                if (j == endIndex) {
                    // The while loop above only measures when a non-matching character stops it,
                    // so a cluster reaching endIndex is measured here.
                    glyph = checkNotNull(format.font).getGlyph(text.substring(i, j))
                }
                // Combined with the i++ below, scanning resumes at j, the first character after
                // the cluster.
                i = j - 1
            } else {
                glyph = format.getGlyph(ch)
            }

            if (glyph != null) {
                lineOffset += glyph.advance
                // A NaN max width disables wrapping. With no space after startIndex, the line
                // simply keeps growing past maxWidth.
                if (!maxWidth.isNaN() && lineOffset > maxWidth) {
                    // try to break at an earlier space
                    for (j in i - 1 downTo startIndex + 1) {
                        if (' ' == text[j]) {
                            range.start = startIndex
                            range.end = j
                            return true
                        }
                    }
                }
            }
            i++
        }
        // No break found: the line runs to endIndex.
        range.start = startIndex
        range.end = endIndex
        return true
    }

    /**
     * All bounds are inclusive code point ranges.
     */
    private fun isComplexScriptChar(code: Int): Boolean {
        if (1536 <= code && code <= 1791) return true
        if (1872 <= code && code <= 1919) return true
        if (2208 <= code && code <= 2303) return true
        if (64336 <= code && code <= 65023) return true
        if (65136 <= code && code <= 65279) return true
        if (68224 <= code && code <= 68255) return true
        if (68192 <= code && code <= 68223) return true
        if (126464 <= code && code <= 126719) return true
        if (64336 <= code && code <= 65023) return true
        return false
    }
}
