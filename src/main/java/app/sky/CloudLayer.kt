/*
 * Turns a scroll speed, a view size and a texture size into a wrapping UV offset for one cloud
 * layer. The setters recompute the step (milliseconds per full texture wrap) only when a value
 * changes, and recomputeScroll shifts the stored base offset so the visible position does not
 * jump. The caller then passes the current time to updateOffset each frame and reads getUvOffset.
 */
package app.sky

import core.Clock
import m6.RuntimeFlags
import kotlin.math.floor
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Size

class CloudLayer {
    private var viewWidth = 0
    private var viewHeight = 0
    private var textureSize: Size? = null
    private var stepX = 0f
    private var stepY = 0f
    private val speed = Point(0f, 0f)
    private var scrollStep = Point(0f, 0f)
    /**
     * Base offsets: the drawn position at time t is this base plus t divided by scrollStep,
     * reduced to its fraction.
     */
    private var offsetX = 0.0
    private var offsetY = 0.0
    /**
     * Only slots 0 and 1 are ever written; slots 2 and 3 stay 0.
     */
    private val uvOffset = floatArrayOf(0f, 0f, 0f, 0f)

    fun getUvOffset(): FloatArray = uvOffset

    fun setSpeed(x: Float, y: Float) {
        if (speed.x == x && speed.y == y) return
        speed.x = x
        speed.y = y
        recomputeScroll()
    }

    fun setViewSize(width: Int, height: Int) {
        if (viewWidth == width && viewHeight == height) return
        viewWidth = width
        viewHeight = height
        recomputeScroll()
    }

    /**
     * The first call only stores the size without recomputing; a later setSpeed or setViewSize
     * does the recompute.
     */
    fun setTextureSize(width: Int, height: Int) {
        if (textureSize == null) {
            textureSize = Size(width.toFloat(), height.toFloat())
            return
        }
        textureSize!!.width = width.toFloat()
        textureSize!!.height = height.toFloat()
        recomputeScroll()
    }

    fun updateOffset(time: Long) {
        var offsetX = this.offsetX
        var offsetY = this.offsetY
        offsetX += if (this.scrollStep.x == 0.0f) {
            0.0
        } else {
            time.toDouble() / this.scrollStep.x
        }
        offsetY += if (this.scrollStep.y == 0.0f) {
            0.0
        } else {
            time.toDouble() / this.scrollStep.y
        }
        offsetX -= floor(offsetX)
        offsetY -= floor(offsetY)
        val u = offsetX.toFloat()
        val v = offsetY.toFloat()
        val out = this.uvOffset
        var value = -v
        // Portrait views swap the axes, so out becomes (-u, v) instead of (-v, u), matching the
        // divisor swap in recomputeScroll.
        if (this.viewWidth < this.viewHeight) {
            value = -u
        }
        out[0] = value
        value = u
        if (this.viewWidth < this.viewHeight) {
            value = v
        }
        out[1] = value
    }

    private fun recomputeScroll() {
        val size = textureSize ?: return
        val vx = speed.x
        val vy = speed.y
        // Landscape, including a 0x0 view, divides by texture height for x. Example: height 512
        // and speed x 7.5 give stepX = 512 / 7.5 * 1000, about 68267 ms per wrap.
        val divX = if (viewWidth >= viewHeight) size.height.toInt() else size.width.toInt()
        val divY = if (viewWidth >= viewHeight) size.width.toInt() else size.height.toInt()
        stepX = if (vx == 0f) 0f else (divX / vx) * 1000f
        stepY = if (vy == 0f) 0f else (divY / vy) * 1000f
        val now = (Clock.now().toDouble() / RuntimeFlags.timeScale).toLong()
        // Adding now/oldStep and subtracting now/newStep leaves base + now/step unchanged, so a
        // new speed takes effect from now without a jump.
        offsetX += if (scrollStep.x == 0.0f) 0.0 else now.toDouble() / scrollStep.x
        offsetY += if (scrollStep.y == 0.0f) 0.0 else now.toDouble() / scrollStep.y
        offsetX -= if (stepX == 0f) 0.0 else now.toDouble() / stepX
        offsetY -= if (stepY == 0f) 0.0 else now.toDouble() / stepY
        scrollStep = Point(stepX, stepY)
        updateOffset(now)
    }
}
