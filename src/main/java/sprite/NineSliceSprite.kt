/*
 * Lays out nine child sprites in a 3×3 grid over its size. Each layout places the corners at their
 * natural size and stretches the edges and centre to fill the rest.
 */
package sprite

import app.sprite.NineSlice
import rs.lib.mp.gl.display.GlSizedObject
import rs.lib.mp.pixi.Sprite

/**
 * Nine sprites of a NineSlice stretched to the size: the corners keep their size (or shrink to fit
 * a smaller one), the edges stretch along one axis and the centre along both.
 */
class NineSliceSprite(val slice: NineSlice) : GlSizedObject() {
    /**
     * Kept in row-major order, top row first, which update() relies on when it indexes by row * 3
     * + col.
     */
    private val parts = arrayOf(
        slice.topLeft, slice.topCentre, slice.topRight,
        slice.midLeft, slice.center, slice.midRight,
        slice.bottomLeft, slice.bottomCentre, slice.bottomRight
    ).map { Sprite(it).also { sprite -> addChild(sprite) } }

    init {
        // Starts at the source frame's size, so an unresized sprite shows the slice at its natural
        // size.
        setSize(slice.source.frame.width, slice.source.frame.height)
    }

    fun update() {
        var left = slice.topLeft.frame.width
        var right = slice.topRight.frame.width
        var top = slice.topLeft.frame.height
        var bottom = slice.bottomLeft.frame.height
        // A size below the corners' shrinks them alike, so no part reaches outside the size.
        if (left + right > width) {
            val k = width / (left + right)
            left *= k
            right *= k
        }
        if (top + bottom > height) {
            val k = height / (top + bottom)
            top *= k
            bottom *= k
        }
        // Example: width 50 with corners 40 and 20 scales both by 50/60, giving columns at 0, 33.3
        // and 33.3 with widths 33.3, 0 and 16.7; the middle column never goes below 0.
        val xs = floatArrayOf(0f, left, width - right)
        val ws = floatArrayOf(left, maxOf(0f, width - left - right), right)
        val ys = floatArrayOf(0f, top, height - bottom)
        val hs = floatArrayOf(top, maxOf(0f, height - top - bottom), bottom)
        for (row in 0..2) {
            for (col in 0..2) {
                // Row 1, column 2 maps to index 5, the middle-right part.
                val sprite = parts[row * 3 + col]
                sprite.x = xs[col]
                sprite.y = ys[row]
                sprite.setSize(ws[col], hs[row])
            }
        }
    }

    override fun doLayout() {
        update()
    }
}
