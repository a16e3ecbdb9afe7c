/*
 * Draws a cloud cover as four horizontal strips across the view, each a quad that samples one
 * texture twice, with each sample shifted by its own CloudLayer offset. buildGeometry fills an
 * interleaved vertex array and an index array, copies them into direct buffers and sets
 * geometryReady. It runs from doValidate, which the base class reaches through its job after
 * setSize, setEnabled, doInit or markDirty. doRender advances both layer offsets from the clock,
 * passes them with the data and background colours as uniforms, and draws with alpha blending.
 */
package app.sky

import android.opengl.GLES20
import m6.RuntimeFlags
import gradient.CoverGradientStop
import gradient.sampleGradient
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.floor
import rs.lib.mp.color.ColorValue
import rs.lib.mp.color.RgbaArrays
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Texture

class DoubleBitmapCloudSheet(private val texture: Texture) : CloudSheetBase() {
    private var viewWidth = 0
    private var viewHeight = 0
    private var geometryReady = false
    private var lastTime: Long = 0L

    /**
     * Each vertex holds x, y, z, then the first UV pair, the second UV pair and premultiplied
     * RGBA, at float offsets 0, 3, 5 and 7.
     */
    private val vertices = FloatArray(176) // 16 vertices * 11 floats
    private val indices = ShortArray(24) // 4 quads

    private lateinit var vertexBuffer: FloatBuffer
    private lateinit var indexBuffer: ShortBuffer

    private val background = floatArrayOf(0.5f, 0.5f, 0.5f, 0f)
    private val data = floatArrayOf(0.8f, 0.8f, 0.8f, 0f)
    private var dataMultiplier = 1f

    private val layers = arrayOf(CloudLayer(), CloudLayer())
    private var enabled = true

    private val vertexColor = ColorValue()

    /**
     * Writes RGB premultiplied by alpha, then alpha itself; a null colour gives opaque black.
     * Example: 0x336699 with alpha 0.5 gives about (0.1, 0.2, 0.3, 0.5).
     */
    private fun writeColor(c: ColorValue?, out: FloatArray, offset: Int) {
        if (null == c) {
            out[offset] = 0f
            out[offset + 1] = 0f
            out[offset + 2] = 0f
            out[offset + 3] = 1f
            return
        }
        val color = c.color
        val alpha = c.alpha
        out[offset] = ((color shr 16) and 0xff) * alpha / 255f
        out[offset + 1] = ((color shr 8) and 0xff) * alpha / 255f
        out[offset + 2] = ((color) and 0xff) * alpha / 255f
        out[offset + 3] = alpha
    }

    /**
     * Texture sizes go in first because CloudLayer.setTextureSize does not recompute; the speed
     * setters that follow are what compute each layer's first scroll step.
     */
    init {
        layers[0].setTextureSize(texture.width, texture.height)
        layers[1].setTextureSize(texture.width, texture.height)
        setLayerSpeed(0, 7.5f, 0.8870979f)
        setLayerSpeed(1, -45f, -1.7741958f)
    }

    private fun buildGeometry() {
        val sw = viewWidth.toFloat()
        val sh = viewHeight.toFloat()
        val stripCount = 4f
        val quadHeight = sh / stripCount
        // Portrait: u spans the view width once, and each strip takes a quarter of v. Landscape
        // swaps this, so v follows screen x and u follows screen y.
        var uStep = sw / texture.width
        var vStep = sh / texture.height / stripCount
        if (sw >= sh) {
            uStep = sh / texture.width / stripCount
            vStep = sw / texture.height
        }
        val uvP00 = Point(0f, 0f)
        val uvP10 = Point(0f, 0f)
        val uvP11 = Point(0f, 0f)
        val uvP01 = Point(0f, 0f)
        // The top edge of strip 0 uses gradient level 0; every later top edge reuses the colour
        // sampled for the previous strip's bottom.
        sampleGradient(getCoverGradient(), 0f, vertexColor)
        var vPos = 0f
        var uPos = 0f
        var vo = 0
        var y = 0f
        for (strip in 0 until 4) {
            if (sw < sh) {
                uvP00.x = uPos
                uvP00.y = vPos
                uvP10.x = uPos + uStep
                uvP10.y = vPos
                vPos += vStep
                uvP11.x = uPos + uStep
                uvP11.y = vPos
                uvP01.x = uPos
                uvP01.y = vPos
            } else {
                uvP00.x = uPos
                uvP00.y = vStep
                uvP10.x = uPos
                uvP10.y = vPos
                uPos += uStep
                uvP11.x = uPos
                uvP11.y = vPos
                uvP01.x = uPos
                uvP01.y = vStep
            }
            // the second texture coordinates run through the strips in reverse order
            var mo = (4 - strip - 1) * 44
            // top left
            vertices[vo + 0] = 0f
            vertices[vo + 1] = floor(y)
            vertices[vo + 2] = 1f
            vertices[vo + 3] = uvP00.x
            vertices[vo + 4] = uvP00.y
            // Corners are swapped too (top-left gets uvP11, bottom-right gets uvP00), and strip 0
            // writes into strip 3 from float 132. The second layer is therefore the first one
            // rotated 180 degrees over the whole sheet.
            vertices[mo + 5] = uvP11.x
            vertices[mo + 6] = uvP11.y
            writeColor(vertexColor, vertices, vo + 7)
            vo += 11
            mo += 11
            // top right
            vertices[vo + 0] = sw
            vertices[vo + 1] = floor(y)
            vertices[vo + 2] = 1f
            vertices[vo + 3] = uvP10.x
            vertices[vo + 4] = uvP10.y
            vertices[mo + 5] = uvP01.x
            vertices[mo + 6] = uvP01.y
            writeColor(vertexColor, vertices, vo + 7)
            vo += 11
            mo += 11

            y += quadHeight
            // Bottom edge levels are floor((strip + 1) * 255 / 4): 63, 127, 191 and 255.
            val level = floor((strip + 1) * 255f / stripCount)
            sampleGradient(getCoverGradient(), level, vertexColor)
            // bottom right
            vertices[vo + 0] = sw
            vertices[vo + 1] = floor(y)
            vertices[vo + 2] = 1f
            vertices[vo + 3] = uvP11.x
            vertices[vo + 4] = uvP11.y
            vertices[mo + 5] = uvP00.x
            vertices[mo + 6] = uvP00.y
            writeColor(vertexColor, vertices, vo + 7)
            vo += 11
            mo += 11
            // bottom left
            vertices[vo + 0] = 0f
            vertices[vo + 1] = floor(y)
            vertices[vo + 2] = 1f
            vertices[vo + 3] = uvP01.x
            vertices[vo + 4] = uvP01.y
            vertices[mo + 5] = uvP10.x
            vertices[mo + 6] = uvP10.y
            writeColor(vertexColor, vertices, vo + 7)
            vo += 11
        }

        // indices
        var io = 0
        var base = 0
        for (i in 0 until 4) {
            // Corners are stored top-left, top-right, bottom-right, bottom-left, so base, base+1,
            // base+2 and base+2, base+3, base form each quad's two triangles.
            val first = base.toShort()
            indices[io + 0] = first
            indices[io + 1] = (base + 1).toShort()
            val third = (base + 2).toShort()
            indices[io + 2] = third
            indices[io + 3] = third
            indices[io + 4] = (base + 3).toShort()
            indices[io + 5] = first
            io += 6
            base += 4
        }

        val order = ByteOrder.nativeOrder()
        // GLES20 client-side pointers read from these direct, native-order buffers, which are made
        // anew on every build; position(0) rewinds them after put.
        indexBuffer = ByteBuffer.allocateDirect(indices.size * 2).order(order).asShortBuffer()
        indexBuffer.put(indices)
        indexBuffer.position(0)

        vertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4).order(order).asFloatBuffer()
        vertexBuffer.put(vertices)
        vertexBuffer.position(0)
        geometryReady = true
    }

    /**
     * Rewrites only the colour floats of all 16 vertices in the vertices array, using the same
     * levels as buildGeometry.
     */
    private fun updateColors() {
        sampleGradient(getCoverGradient(), 0f, vertexColor)
        var vo = 0
        for (i in 0 until 4) {
            writeColor(vertexColor, vertices, vo + 7)
            vo += 11
            writeColor(vertexColor, vertices, vo + 7)
            vo += 11
            val level = floor((i + 1) * 255f / 4f)
            sampleGradient(getCoverGradient(), level, vertexColor)
            writeColor(vertexColor, vertices, vo + 7)
            vo += 11
            writeColor(vertexColor, vertices, vo + 7)
            vo += 11
        }
    }

    /**
     * Both layers also get the size, because orientation picks their divisors.
     */
    override fun setSize(width: Int, height: Int) {
        if (viewWidth == width && viewHeight == height) return
        viewWidth = width
        viewHeight = height
        layers[0].setViewSize(width, height)
        layers[1].setViewSize(width, height)
        invalidate()
    }

    override fun setLayerSpeed(layerIndex: Int, x: Float, y: Float) {
        layers[layerIndex].setSpeed(x, y)
    }

    override fun setBackgroundChannel(color: Int, alpha: Float) {
        RgbaArrays.writeRgba(background, color, alpha)
    }

    /**
     * The colour gets alpha 1. alpha is kept in dataMultiplier, which scales only the alpha
     * difference in uData, whatever colour is passed.
     */
    override fun setDataChannel(color: Int, alpha: Float) {
        RgbaArrays.writeRgba(data, color, 1f)
        dataMultiplier = alpha
    }

    /**
     * While disabled, doValidate builds nothing, but geometry that is already built is still
     * drawn, because doRender checks only geometryReady.
     */
    fun setEnabled(enabled: Boolean) {
        if (this.enabled == enabled) return
        this.enabled = enabled
        invalidate()
    }

    override fun doInit() {
        // doRender throws if the shader is still null, so it must be set before the first frame.
        shader = renderer.shaderManager.getShader(renderer, "shaders/double_bitmap_cloud_sheet.glsl", setOf("COVER"))
        invalidate()
    }

    override fun doValidate() {
        // Skipping leaves the valid flag as it is, so a pending colour refresh still happens on
        // the next full pass.
        if (!enabled || !this.isVisible) return
        buildGeometry()
        if (!this.isValid()) {
            this.setValid(true)
            updateColors()
        }
    }

    override fun doRender(matrix: FloatArray) {
        if (!geometryReady) return
        if (!this.texture.isLoaded) return
        this.texture.bind(0)
        // Scaled wall-clock milliseconds. When play is off, the last rendered time is reused and
        // both layers stay where they were.
        var time = System.currentTimeMillis().toDouble() / RuntimeFlags.timeScale
        if (!this.isPlay()) {
            time = lastTime.toDouble()
        }
        val timeLong = time.toLong()
        lastTime = timeLong
        layers[0].updateOffset(timeLong)
        layers[1].updateOffset(timeLong)

        val shader = this.shader ?: throw IllegalStateException("Required value was null.")
        shader.use()
        shader.setUniformMatrix4fv("uMVMatrix", matrix, 1)
        val offset0 = layers[0].getUvOffset()
        shader.setUniform4fv("uLayer0", floatArrayOf(offset0[0], offset0[1], offset0[2], offset0[3]), 1)
        val offset1 = layers[1].getUvOffset()
        shader.setUniform4fv("uLayer1", floatArrayOf(offset1[0], offset1[1], offset1[2], offset1[3]), 1)
        // The data colour minus the background, with only the alpha difference scaled by
        // dataMultiplier. Example: data alpha 1, background alpha 0.2 and multiplier 0.5 give w =
        // 0.4.
        shader.setUniform4fv("uData", floatArrayOf(
            data[0] - background[0],
            data[1] - background[1],
            data[2] - background[2],
            (data[3] - background[3]) * dataMultiplier
        ), 1)
        shader.setUniform4fv("uBackground", background, 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        GLES20.glEnableVertexAttribArray(0)
        GLES20.glEnableVertexAttribArray(1)
        GLES20.glEnableVertexAttribArray(2)
        vertexBuffer.position(0)
        // The 44-byte stride is 11 floats. position() counts floats, so 0, 3, 5 and 7 select
        // position, first UV, second UV and colour.
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 44, vertexBuffer)
        vertexBuffer.position(3)
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 44, vertexBuffer)
        vertexBuffer.position(5)
        GLES20.glVertexAttribPointer(2, 2, GLES20.GL_FLOAT, false, 44, vertexBuffer)
        GLES20.glEnableVertexAttribArray(3)
        vertexBuffer.position(7)
        GLES20.glVertexAttribPointer(3, 4, GLES20.GL_FLOAT, false, 44, vertexBuffer)
        // The index count is the capacity, 24: four quads of six indices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer)
        GLES20.glDisableVertexAttribArray(0)
        GLES20.glDisableVertexAttribArray(1)
        GLES20.glDisableVertexAttribArray(2)
        GLES20.glDisableVertexAttribArray(3)
    }

    /**
     * If the sheet was enabled, disabling it first calls invalidate; the base class then stops the
     * validator.
     */
    override fun doDispose() {
        setEnabled(false)
        super.doDispose()
    }

    /**
     * Two white stops at positions 128 and 255 with alpha 0 then 1, on the same scale that
     * buildGeometry samples at 0 to 255.
     */
    override fun createCoverGradient(): ArrayList<CoverGradientStop> {
        val start = ColorValue(0x00ffffff, 0f)
        val end = ColorValue(0x00ffffff, 1f)
        val list = ArrayList<CoverGradientStop>()
        list.add(CoverGradientStop(start.color, 128f, start.alpha))
        list.add(CoverGradientStop(end.color, 255f, kotlin.math.min(1f, end.alpha)))
        return list
    }
}
