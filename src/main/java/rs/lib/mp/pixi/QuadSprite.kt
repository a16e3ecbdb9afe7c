/*
 * Sprite that draws one four-cornered quad and measures its width and height from the spread of
 * its corner coordinates. Each corner has four color slots in `covers` and four in `lights`.
 * Setting a vertex color, directly or through a color transform, zeroes that corner's `lights`
 * slots and writes its `covers` slots. A direct vertex color also clears the sprite's own color
 * transform. `updateColorTransform` combines the parent's composite transform with this sprite's
 * transform and stamps the result onto all four corners.
 */
package rs.lib.mp.pixi

import math.MathUtils
import rs.lib.mp.color.ColorTransforms

open class QuadSprite: Sprite(null) {


    /**
     * Starts as a white unit quad.
     */
    init {
        setColor(0xffffff)
        setSize(1f, 1f)
    }


    /**
     * Vertices hold interleaved x,y pairs, so the odd indices 1,3,5,7 are the corner y values and
     * the height is their max minus min.
     */
    open override fun getHeight(): Float {
        val vertices = vertices ?: error("Required value was null.")
        val min = MathUtils.min(vertices[1], vertices[3], vertices[5], vertices[7])
        val max = MathUtils.max(vertices[1], vertices[3], vertices[5], vertices[7])
        return max - min
    }

    /**
     * Uses the even indices 0,2,4,6, the corner x values.
     */
    open override fun getWidth(): Float {
        val vertices = this@QuadSprite.vertices ?: error("Required value was null.")
        val min = MathUtils.min(vertices[0], vertices[2], vertices[4], vertices[6])
        val max = MathUtils.max(vertices[0], vertices[2], vertices[4], vertices[6])
        return max - min
    }

    /**
     * Keeps the current width, as read from the vertices, and changes only the height.
     */
    open override fun setHeight(height: Float) {
        setSize(width, height)
    }

    /**
     * Corner n owns slots n*4 to n*4+3. The first three `covers` slots take ct[4..6] and the
     * fourth takes ct[3].
     */
    fun setQuadVertexTransform(vertexIndex: Int, ct: FloatArray) {
        val covers = this.covers
        val lights = this.lights
        val i = vertexIndex * 4
        val j = i + 0
        lights[j] = 0f
        val j1 = i + 1
        lights[j1] = 0f
        val j2 = i + 2
        lights[j2] = 0f
        val j3 = i + 3
        lights[j3] = 0f

        covers[j] = ct[4]
        covers[j1] = ct[5]
        covers[j2] = ct[6]
        covers[j3] = ct[3]
    }

    override fun setVertexColor(vertexIndex: Int, color: Int) {
        this.setVertexColor(vertexIndex, color, 1f)
    }

    /**
     * Like `setVertexColor`, but alpha comes from the top byte: 0x80FF8000 gives 1.0, about 0.502,
     * 0.0 and alpha about 0.502.
     */
    fun setVertexColor24 (vertexIndex: Int, color: Int) {
        val covers = this.covers
        val lights = this.lights
        this.setColorTransform(null)
        val i = vertexIndex * 4
        val j = i + 0
        lights[j] = 0f
        val j1 = i + 1
        lights[j1] = 0f
        val j2 = i + 2
        lights[j2] = 0f
        val j3 = i + 3
        lights[j3] = 0f

        covers[j] = (0xff0000 and color ushr 16) / 255.0f
        covers[j1] = (0xff00 and color shr 8) / 255.0f
        covers[j2] = (0xff and color) / 255.0f
        covers[j3] = (0xff000000.toInt() and color ushr 24) / 255.0f
    }

    open override fun setWidth(width: Float) {
        setSize(width, height)
    }

    /**
     * With no parent composite, the sprite's own transform is used. With a parent composite but no
     * own transform, the parent's is used as is. With both, they are combined into a reused
     * composite buffer.
     */
    override fun updateColorTransform() {
        var ct = parent?.compositeColorTransform
        if (ct == null) {
            ct = this.colorTransform
            this.compositeColorTransform = null
        } else if (colorTransform == null) {
            this.compositeColorTransform = null
        } else {
            if (this.compositeColorTransform == null) {
                this.compositeColorTransform = ColorTransforms.create()
            }
            ct = ColorTransforms.combine(colorTransform!!, ct, compositeColorTransform!!)
        }
        isColorTransformInvalid = false
        // When no transform applies, the corners keep their current colors, for example those set
        // by `setVertexColor`.
        if (ct == null) return

        setQuadVertexTransform(0, ct)
        setQuadVertexTransform(1, ct)
        setQuadVertexTransform(2, ct)
        setQuadVertexTransform(3, ct)
    }

    /**
     * Channels are scaled to 0..1, so 0xFF8000 gives 1.0, about 0.502 and 0.0. Any top byte of
     * `color` is ignored.
     */
    fun setVertexColor(vertexIndex: Int, color: Int, colorTransformAlpha: Float) {
        val covers = this.covers
        val lights = this.lights
        this.setColorTransform(null)
        val i = vertexIndex * 4
        val j = i + 0
        lights[j] = 0f
        val j1 = i + 1
        lights[j1] = 0f
        val j2 = i + 2
        lights[j2] = 0f
        val j3 = i + 3
        lights[j3] = 0f

        covers[j] = (0xff0000 and color ushr 16) / 255.0f
        covers[j1] = (0xff00 and color shr 8) / 255.0f
        covers[j2] = (0xff and color) / 255.0f
        covers[j3] = colorTransformAlpha
    }



}
