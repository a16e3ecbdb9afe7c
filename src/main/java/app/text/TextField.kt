package app.text

import java.util.Vector
import font.FontStyle
import graphics.TextShadow
import locale.Localizer
import math.MathUtils
import n5.DebugLog
import text.TextUtil
import util.ObjectUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SizedObject
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Stage

/**
 * Draws a string as one sprite per glyph inside textContainer, with an optional shadow copy of
 * each glyph behind it. Setters only mark the layout dirty, and the layout itself runs in
 * doUpdateTransform or on the next getWidth or getHeight call. Glyph and shadow sprites are reused
 * across layouts, and surplus ones are hidden rather than removed.
 */
class TextField(
    private val fontManager: FontManager,
    private var text: String,
    @JvmField var style: FontStyle
) : DisplayObjectContainer(), SizedObject {
    /**
     * Half-open character range [start, end) of one line in text, filled by findLineBreak into the
     * single shared lineRange field.
     */
    class LineRange {
        @JvmField var start = 0
        @JvmField var end = 0
    }

    private var shadowContainer: DisplayObjectContainer? = null
    private var layoutDirty = false
    /**
     * Set by update and setShadow so that shadow sprites are moved to the new glyph positions on
     * the next transform update.
     */
    @JvmField var shadowDirty: Boolean = false
    private var shadow: TextShadow? = null
    private var measuredWidth = 0.0f
    private var measuredHeight = 0.0f
    private var letterSpacing: Float = 0.0f
    private var textLayout: TextLayout? = null

    /**
     * The values -1 and 0 leave lines starting at x 0, 2 right-aligns each line so it ends at x 0,
     * and any other value centers each line within the widest one.
     */
    @JvmField var alignment: Int = -1
    private val glyphSprites = Vector<Sprite>()
    /**
     * Index into glyphSprites of the first sprite of each line; when alignment is not 0, update
     * appends one extra end entry, so the size becomes line count plus one.
     */
    private val lineBreaks = Vector<Int>()
    /**
     * Per line, the right edge of its last glyph sprite, or 0 for a line with no glyphs.
     */
    private val lineWidths = Vector<Float>()
    private val shadowSprites = Vector<Sprite>()
    private val lineRange = LineRange()
    private var maxLines: Int = -1
    @JvmField var filtering: Int = 1
    /**
     * Entries 4 to 6 hold the red, green and blue tint in the range 0 to 1, written by applyColor
     * and read back by getColor; the same array is handed to every glyph sprite.
     */
    @JvmField var colorTransform: FloatArray = floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f)
    /**
     * NaN disables width-based wrapping in findLineBreak, so lines only end at line feeds.
     */
    private var maxWidth: Float = Float.NaN
    private val textContainer = DisplayObjectContainer()

    init {
        isUpdateEnabled = true
        addChild(textContainer)
        // setStyle only invalidates, so the first layout is deferred until it is needed.
        setStyle(style)
        if (Localizer.useTextLayout) {
            textLayout = TextLayout(this)
        }
    }

    /**
     * Registered on fontManager.onChange only while the field is on stage, so a font change forces
     * a relayout.
     */
    private val stageListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            invalidate()
        }
    }

    fun getFont(): Font {
        return fontManager.getFont(style)
    }

    fun getFontManager(): FontManager { return fontManager }

    constructor(style: FontStyle) : this(Stage.instance.fontManager, style)

    constructor(fontManager: FontManager, style: FontStyle) : this(fontManager, "", style)

    /**
     * Returns false when only spaces and line feeds remain in text[from, to). Otherwise it writes
     * the next line into lineRange. Example: for "hi \nyo", the line feed at 3 scans back past the
     * space at 2 to 'i' at 1, giving the range [0,2). update then skips the space, and the next
     * call skips the line feed and starts at 4.
     */
    private fun findLineBreak(from: Int, to: Int, font: Font, lineRange: LineRange): Boolean {
        // skip leading spaces and line feeds
        var lineStart: Int = from
        for (index in from until to) {
            val ch = text[index]
            if (ch != ' ' && ch != '\n') {
                lineStart = index
                break
            }
            lineStart = index + 1
        }
        // Empty text or text that is all whitespace ends the layout loop in update.
        if (lineStart >= to) {
            return false
        }
        var lineWidth = 0.0f
        for (index in lineStart until to) {
            var c: Char = text[index]
            if ('\n' == c && lineStart <= index) {
                // end the line before the line feed, dropping trailing whitespace
                var back: Int = index
                while (true) {
                    c = text[back]
                    if ('\r' != c && ' ' != c && '\n' != c) {
                        lineRange.start = lineStart
                        lineRange.end = back + 1
                        return true
                    }
                    if (back == lineStart) {
                        break
                    }
                    back--
                }
            }
            // Width grows by each advance plus letterSpacing, including the character that pushes
            // it past maxWidth.
            lineWidth += font.getGlyph(c).advance.toFloat() + letterSpacing
            if (!java.lang.Float.isNaN(maxWidth) && maxWidth < lineWidth) {
                if (TextUtil.isWordBreak(c) || TextUtil.isLineBreakChar(
                        c
                    )
                ) {
                    lineRange.start = lineStart
                    lineRange.end = index
                    // If the first character already overflows, it is kept on the line so that
                    // each call consumes at least one character and update keeps moving forward.
                    if (lineStart == index) {
                        lineRange.end = index + 1
                    }
                    return true
                }
                // wrap at the last space, hyphen, slash or dot of the line
                var back: Int = index - 1
                // The scan stops above lineStart so the line is never empty. The end excludes the
                // break character, so a hyphen, slash or dot begins the next line. If no break
                // character is found, accumulation continues and the line overflows until a later
                // break or the end of the text.
                while (back >= lineStart + 1) {
                    val ch: Char = text[back]
                    if (' ' == ch || '-' == ch || '/' == ch || '.' == ch) {
                        lineRange.start = lineStart
                        lineRange.end = back
                        return true
                    }
                    back--
                }
            }
        }
        // No break was needed, so the rest of the text up to the end forms the line.
        lineRange.start = lineStart
        lineRange.end = to
        return true
    }

    private fun invalidate() {
        layoutDirty = true
    }

    /**
     * Copies the node colour into the tint entries. For example, 0xFF8000 gives 1.0, about 0.502,
     * and 0.0. Hidden sprites are skipped; they receive the array again in update when they are
     * reused.
     */
    private fun applyColor() {
        val color: Int = super.getColor()
        val matrix: FloatArray = colorTransform
        matrix[4] = ((color ushr 16) and 255).toFloat() / 255.0f
        matrix[5] = ((color shr 8) and 255).toFloat() / 255.0f
        matrix[6] = (color and 255).toFloat() / 255.0f
        val size: Int = glyphSprites.size
        for (i in 0 until size) {
            val sprite: Sprite = glyphSprites.get(i)
            if (sprite.isVisible()) {
                sprite.setColorTransform(colorTransform)
            }
        }
    }

    /**
     * When shadow is null, all shadow sprites are hidden. Otherwise each visible glyph sprite gets
     * a matching shadow sprite at the shadow offset, with the same scale and sub-texture.
     */
    private fun updateShadow() {
        val shadow: TextShadow? = shadow
        if (shadow == null) {
            val size: Int = shadowSprites.size
            for (i in 0 until size) {
                shadowSprites.get(i).setVisible(false)
            }
            return
        }
        var visibleCount: Int = 0
        val glyphCount: Int = getGlyphSprites().size
        var index: Int = 0
        // Counts only the leading visible sprites, which relies on update showing sprites 0 to
        // glyphIndex - 1 and hiding the rest.
        while (index < glyphCount && getGlyphSprites().get(index).isVisible()) {
            visibleCount++
            index++
        }
        val shadowCount: Int = shadowSprites.size
        if (visibleCount > 0) {
            for (spriteIndex in 0 until visibleCount) {
                val sprite: Sprite = glyphSprites.get(spriteIndex)
                val subTextureResult = sprite.getSubTexture()
                val createSprite: Boolean = spriteIndex >= shadowCount
                if (createSprite) {
                    val shadowSprite = Sprite(subTextureResult)
                    shadowSprites.add(shadowSprite)
                    // The shadow container is created on first need and inserted at child index 0,
                    // so it draws beneath textContainer.
                    var container: DisplayObjectContainer? = shadowContainer
                    if (container == null) {
                        container = DisplayObjectContainer()
                        addChildAt(container, 0)
                        shadowContainer = container
                    }
                    container.addChild(shadowSprite)
                }
                val shadowSprite: Sprite = shadowSprites.get(spriteIndex)
                if (!createSprite) {
                    shadowSprite.setSubTexture(subTextureResult)
                }
                shadowSprite.setX(sprite.getX() + shadow.offsetX)
                shadowSprite.setY(sprite.getY() + shadow.offsetY)
                shadowSprite.setScaleX(sprite.getScaleX())
                shadowSprite.setScaleY(sprite.getScaleY())
                shadowSprite.setColor(shadow.color)
                shadowSprite.setAlpha(shadow.alpha)
                shadowSprite.setVisible(true)
            }
        }
        // Shadow sprites left over from a longer previous text are hidden.
        if (shadowCount > visibleCount && visibleCount < shadowCount) {
            for (hiddenIndex in visibleCount until shadowCount) {
                shadowSprites.get(hiddenIndex).setVisible(false)
            }
        }
    }

    /**
     * With Localizer.useTextLayout set, TextLayout does the layout and none of the line or size
     * fields below are updated here.
     */
    private fun update() {
        if (Localizer.useTextLayout) {
            textLayout?.layout()
            return
        }
        val font: Font = fontManager.getFont(style)
        val length: Int = text.length
        lineBreaks.clear()
        lineWidths.clear()
        var glyphIndex: Int = 0
        val size = glyphSprites.size
        val lineHeight: Float = font.getLineHeight()
        var charIndex: Int = 0
        var posY: Float = 0.0f
        var maxLineWidth: Float = 0.0f

        // Each iteration lays out one line, until findLineBreak finds no more text, maxLines is
        // reached, or the 1000-line cap is hit.
        while (findLineBreak(charIndex, length, font, lineRange)) {
            lineBreaks.add(Integer.valueOf(glyphIndex))
            val lineStart = lineRange.start
            val lineEnd = lineRange.end
            var lineWidth = 0.0f
            if (lineStart < lineEnd) {
                var lineX = 0.0f
                for (index in lineStart until lineEnd) {
                    val glyph: Glyph = font.getGlyph(text[index])
                    // Sprites beyond the existing pool are created and given the current
                    // filtering; reused sprites keep whatever filtering they were created with.
                    val needNew: Boolean = glyphIndex >= size
                    if (needNew) {
                        val newSprite = Sprite(glyph.texture, true)
                        newSprite.setFiltering(filtering)
                        glyphSprites.add(newSprite)
                        textContainer.addChild(newSprite)
                    }
                    val sprite: Sprite = glyphSprites.get(glyphIndex)
                    if (!needNew) {
                        sprite.setSubTexture(checkNotNull(glyph.texture))
                    }
                    sprite.setX(lineX + glyph.offsetX)
                    // posY is the top of the current line row, and the glyph's offsetY moves the
                    // sprite up from it.
                    sprite.setY(posY - glyph.offsetY)
                    sprite.setColorTransform(colorTransform)
                    sprite.setVisible(true)
                    lineX += glyph.advance + letterSpacing
                    // Measures to the right edge of the last sprite rather than the pen position,
                    // so trailing letterSpacing is not counted. For example, two glyphs with
                    // advance 10 and letterSpacing 2, where the last sprite has width 8 at x 12,
                    // give 20 and not 24.
                    lineWidth = (sprite.getX() + sprite.getWidth()).toFloat()
                    glyphIndex++
                }
            }
            // Every line, even an empty one, adds lineHeight, so the final posY equals line count
            // times lineHeight.
            posY += lineHeight
            try {
                lineWidths.add(lineWidth)
            } catch (oom: OutOfMemoryError) {
                DebugLog.warn("TextField.OutOfMemoryError", "posY=$posY, textToMeasure=$text")
            }
            if (lineWidths.size > 1000) {
                DebugLog.error("LineWidths.size() is too long", "posY=$posY, textToMeasure=$text")
                break
            }
            maxLineWidth = MathUtils.max(lineWidth, maxLineWidth)
            // The next search starts at the line end, skipping at most one space here; any further
            // spaces and line feeds are skipped by findLineBreak.
            charIndex = lineRange.end
            if (charIndex < text.length && ' ' == text[charIndex]) {
                charIndex++
            }
            if (maxLines == -1 || lineBreaks.size < maxLines) {
                continue
            } else {
                break
            }
        }
        // Sprites used by a previous, longer text are hidden so they are not drawn.
        if (size > glyphIndex && glyphIndex < size) {
            var hiddenIndex = glyphIndex
            do {
                val nextIndex = hiddenIndex + 1
                glyphSprites.get(hiddenIndex).setVisible(false)
                hiddenIndex = nextIndex
            } while (nextIndex < size)
        }
        shadowDirty = true
        var alignment2: Int = alignment
        if (alignment2 == -1) {
            alignment2 = 0
        }
        // Example of centering: with line widths 40 and 20, the first line moves by 0 and the
        // second by 20 - 10 = 10.
        if (alignment2 != 0) {
            // 2 aligns lines to the right, any other value centers them
            lineBreaks.add(Integer.valueOf(glyphIndex))
            val lineCount = lineBreaks.size - 1
            var lineIndex = 0
            while (lineIndex < lineCount) {
                val fromIndex = (lineBreaks.get(lineIndex)).toInt()
                val toIndex = (lineBreaks.get(lineIndex + 1)).toInt()
                var dX = lineWidths.get(lineIndex)
                if (alignment2 == 2) {
                    dX = -dX
                } else {
                    dX = (maxLineWidth / 2.0f) - (dX / 2.0f)
                }
                if (fromIndex < toIndex) {
                    var spriteIndex = fromIndex
                    do {
                        val nextIndex = spriteIndex + 1
                        val sprite = glyphSprites.get(spriteIndex)
                        sprite.setX(sprite.getX() + dX)
                        spriteIndex = nextIndex
                    } while (nextIndex < toIndex)
                }
                lineIndex++
            }
        }
        if (measuredWidth != maxLineWidth || measuredHeight != posY) {
            measuredWidth = maxLineWidth
            measuredHeight = posY
        }

    }

    protected override fun doStageAdded() {
        fontManager.onChange.add(stageListener)
    }

    protected override fun doStageRemoved() {
        fontManager.onChange.remove(stageListener)
    }

    /**
     * Layout must run before the shadow update, because updateShadow copies glyph positions and
     * sub-textures.
     */
    protected override fun doUpdateTransform() {
        if (layoutDirty) {
            update()
            layoutDirty = false
        }
        if (shadowDirty) {
            updateShadow()
            shadowDirty = false
        }
    }

    fun getLineRange(): LineRange { return lineRange }

    fun getLineWidths(): Vector<Float> { return lineWidths }

    /**
     * Rebuilds 0xRRGGBB from the tint entries instead of the stored node colour. For example, 1.0,
     * 0.5 and 0.0 give 255, 127 and 0, which is 0xFF7F00.
     */
    override fun getColor(): Int {
        val array: FloatArray = colorTransform
        val red = (array[4] * 255.0f).toInt() and 255
        val green = (array[5] * 255.0f).toInt() and 255
        return ((array[6] * 255.0f).toInt() and 255) or ((red shl 16) or (green shl 8))
    }

    /**
     * Any pending layout is run first, so a freshly changed text reports its new size.
     */
    override fun getHeight(): Float {
        if (layoutDirty) {
            update()
            layoutDirty = false
        }
        return measuredHeight
    }

    override fun getWidth(): Float {
        if (layoutDirty) {
            update()
            layoutDirty = false
        }
        return measuredWidth
    }

    fun getLineBreaks(): Vector<Int> { return lineBreaks }

    fun getMaxWidth(): Float { return maxWidth }

    fun getGlyphSprites(): Vector<Sprite> { return glyphSprites }

    fun getTextContainer(): DisplayObjectContainer { return textContainer }

    fun getText(): String { return text }

    fun setLetterSpacing(value: Float) {
        if (letterSpacing != value) {
            letterSpacing = value
            invalidate()
        }
    }

    fun setMaxLines(value: Int) {
        if (maxLines != value) {
            maxLines = value
            invalidate()
        }
    }

    /**
     * Invalidates even when the same style is passed again.
     */
    fun setStyle(fontStyle: FontStyle) {
        style = fontStyle
        invalidate()
    }

    fun setText(str: String) {
        if (text != str) {
            text = str
            invalidate()
        }
    }

    /**
     * Compares against the colour stored in the parent class, because getColor here is derived
     * from the tint array.
     */
    override fun setColor(color: Int) {
        if (super.getColor() != color) {
            super.setColor(color)
            applyColor()
        }
    }

    fun setFiltering(value: Int) {
        filtering = value
    }

    /**
     * Overwrites the measured height only until the next layout recomputes it; the same applies to
     * setWidth.
     */
    override fun setHeight(value: Float) {
        if (measuredHeight != value) {
            measuredHeight = value
        }
    }

    fun setMaxWidth(value: Float) {
        if (maxWidth != value) {
            maxWidth = value
            invalidate()
        }
    }

    /**
     * Shadows are compared with ObjectUtils.isEqual, so passing an equal shadow does not trigger a
     * shadow update.
     */
    fun setShadow(shadow: TextShadow?) {
        if (!ObjectUtils.isEqual(shadow, this.shadow)) {
            this.shadow = shadow
            shadowDirty = true
        }
    }

    override fun setSize(width: Float, height: Float) {
        super<SizedObject>.setSize(width, height)
    }

    override fun setWidth(value: Float) {
        if (measuredWidth != value) {
            measuredWidth = value
        }
    }
}
