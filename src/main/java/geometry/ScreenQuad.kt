/*
 * Draws one textured quad from client memory. draw fills the vertex buffer from the two frames and
 * points attributes 0 and 1 at it. With the Buffer form, no GL_ARRAY_BUFFER may be bound when it
 * runs.
 */
package geometry

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import rs.lib.mp.pixi.Frame

/**
 * Draws one quad with the bound program: attribute 0 is the position, attribute 1 the texture
 * coordinate.
 */
class ScreenQuad {
    /**
     * Four vertices of four floats each: x, y, u, v.
     */
    private val vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    fun draw(region: Frame, texRegion: Frame) {
        vertices.clear()
        // The corner order (0,0), (1,0), (0,1), (1,1) makes two triangles as a strip.
        for ((u, v) in listOf(0f to 0f, 1f to 0f, 0f to 1f, 1f to 1f)) {
            vertices.put(region.x + u * region.width).put(region.y + v * region.height)
            vertices.put(texRegion.x + u * texRegion.width).put(texRegion.y + v * texRegion.height)
        }
        vertices.position(0)
        // A stride of 16 bytes is one vertex. Position 2 starts the texture pair, because the
        // Buffer form reads from the buffer's position.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, vertices)
        vertices.position(2)
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, vertices)
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glEnableVertexAttribArray(1)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Disabled again so later draws with other setups do not read these arrays.
        GLES20.glDisableVertexAttribArray(0)
        GLES20.glDisableVertexAttribArray(1)
    }
}
