/*
 * Places three child sprites end to end along the slice's direction and stretches them across the
 * other axis to the full size.
 */
package sprite

import app.sprite.ThreePartSlice
import rs.lib.mp.gl.display.GlSizedObject
import rs.lib.mp.pixi.Sprite

/**
 * The three sprites of a ThreePartSlice along its direction: the start and end parts keep their
 * length, the middle one stretches to the size.
 */
class ThreePartSprite(val slice: ThreePartSlice) : GlSizedObject() {
    private val parts = listOf(slice.startPart, slice.middlePart, slice.endPart).map { Sprite(it).also { sprite -> addChild(sprite) } }

    init {
        setSize(slice.source.frame.width, slice.source.frame.height)
    }

    override fun doLayout() {
        val horizontal = slice.direction == ThreePartSlice.HORIZONTAL
        val length = if (horizontal) width else height
        // A missing start or end part counts as length 0, so the middle part takes its share of
        // the length.
        val start = slice.startPart?.frame?.let { if (horizontal) it.width else it.height } ?: 0f
        val end = slice.endPart?.frame?.let { if (horizontal) it.width else it.height } ?: 0f
        // Example: a horizontal width of 100 with a start of 10 and an end of 15 gives lengths 10,
        // 75 and 15; if the ends exceed the size, the middle is clamped to 0 and the ends
        // overflow.
        val lengths = floatArrayOf(start, maxOf(0f, length - start - end), end)
        var at = 0f
        for (i in 0..2) {
            val sprite = parts[i]
            if (horizontal) {
                sprite.x = at
                sprite.setSize(lengths[i], height)
            } else {
                sprite.y = at
                sprite.setSize(width, lengths[i])
            }
            // Advances the offset by each length, so the example above places the parts at 0, 10
            // and 85.
            at += lengths[i]
        }
    }
}
