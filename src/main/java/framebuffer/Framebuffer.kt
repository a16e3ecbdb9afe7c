/*
 * Wraps one GL framebuffer object that renders into textures. setSize fixes the viewport it binds
 * with. bind creates the framebuffer on first use, saves the current viewport and switches to the
 * framebuffer. attachTexture sets colour targets on the bound framebuffer, and unbind returns to
 * the default framebuffer and the saved viewport.
 */
package framebuffer

import android.opengl.GLES20
import rs.lib.android.pixi.AndroidTexture

/**
 * A GL framebuffer that draws into textures attached to it.
 */
class Framebuffer {
    private var id = 0
    private var width = 0
    private var height = 0
    private val previousViewport = IntArray(4)

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun bind() {
        // GL never hands out 0 as a framebuffer name, so 0 marks one not yet created.
        if (id == 0) {
            val ids = IntArray(1)
            GLES20.glGenFramebuffers(1, ids, 0)
            id = ids[0]
        }
        // Saved so unbind can restore it; a second bind before unbind overwrites the saved value.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, previousViewport, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id)
        // Uses the size from setSize, so that must be called before the first bind.
        GLES20.glViewport(0, 0, width, height)
    }

    /**
     * Attaches the texture as colour attachment unit, creating its GL texture first when create is
     * true and it has none.
     */
    fun attachTexture(unit: Int, texture: AndroidTexture, create: Boolean) {
        if (create && !texture.isLoaded) texture.createGLTexture()
        // Acts on whichever framebuffer is bound, so it belongs between bind and unbind.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + unit, GLES20.GL_TEXTURE_2D, texture.id, 0)
    }

    fun unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3])
    }
}
