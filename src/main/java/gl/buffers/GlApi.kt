/*
 * A thin facade over GLES20 that exposes GL enum values as properties and forwards most calls one
 * to one. It also logs errors, checks for a current context, sets named blend modes and creates
 * render batches. drawElements and vertexAttribPointer move the position of a DataBuffer before GL
 * reads it. All GL calls here act on the context current on the calling thread, so they belong on
 * the render thread.
 */
package gl.buffers

import android.opengl.EGL14
import android.opengl.GLES20
import android.opengl.GLU
import android.os.Build
import java.nio.Buffer
import core.Log
import rs.lib.mp.pixi.StageRenderer
import batch.RenderBatch

object GlApi {
    @JvmStatic
    fun checkError(text: String) {
        // EGL14 exists only from API 17, so older devices skip the context check.
        if (Build.VERSION.SDK_INT >= 17 && EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT) {
            Log.i("$text No EGL context")
        }
        // glGetError returns and clears a single error flag, so any other pending flags stay
        // queued for later checks.
        val e: Int = GLES20.glGetError()
        if (e != GLES20.GL_NO_ERROR) {
            Log.i("$text, glError ${getErrorString(e)}")
        }
    }

    /**
     * When GLU gives no text, the result is just the numeric code; otherwise it is the code
     * followed by the quoted text.
     */
    fun getErrorString(errorCode: Int): String {
        var message = "$errorCode"
        val s: String? = GLU.gluErrorString(errorCode)
        if (!s.isNullOrEmpty()) {
            message = "$message \"$s\""
        }
        return message
    }

    /**
     * Each constant property is a getter that returns the matching GLES20 field and holds no
     * state.
     */
    val vertexShader: Int
        get() = GLES20.GL_VERTEX_SHADER
    val always: Int
        get() = GLES20.GL_ALWAYS
    val blend: Int
        get() = GLES20.GL_BLEND
    val colorBufferBit: Int
        get() = GLES20.GL_COLOR_BUFFER_BIT
    val linkStatus: Int
        get() = GLES20.GL_LINK_STATUS
    val float: Int
        get() = GLES20.GL_FLOAT
    val fragmentShader: Int
        get() = GLES20.GL_FRAGMENT_SHADER
    val incr: Int
        get() = GLES20.GL_INCR
    val invert: Int
        get() = GLES20.GL_INVERT
    val keep: Int
        get() = GLES20.GL_KEEP
    val less: Int
        get() = GLES20.GL_LESS
    val compileStatus: Int
        get() = GLES20.GL_COMPILE_STATUS
    val zero: Int
        get() = GLES20.GL_ZERO
    val one: Int
        get() = GLES20.GL_ONE
    val oneMinusSrcAlpha: Int
        get() = GLES20.GL_ONE_MINUS_SRC_ALPHA
    val scissorTest: Int
        get() = GLES20.GL_SCISSOR_TEST
    val srcAlpha: Int
        get() = GLES20.GL_SRC_ALPHA
    val stencilBufferBit: Int
        get() = GLES20.GL_STENCIL_BUFFER_BIT
    val stencilTest: Int
        get() = GLES20.GL_STENCIL_TEST
    val texture0: Int
        get() = GLES20.GL_TEXTURE0
    val texture2d: Int
        get() = GLES20.GL_TEXTURE_2D
    val triangles: Int
        get() = GLES20.GL_TRIANGLES
    /**
     * Backticks are needed because true is a Kotlin keyword.
     */
    val `true`: Int
        get() = GLES20.GL_TRUE
    val unsignedByte: Int
        get() = GLES20.GL_UNSIGNED_BYTE
    val unsignedShort: Int
        get() = GLES20.GL_UNSIGNED_SHORT

    fun activeTexture(textureNumber: Int) {
        GLES20.glActiveTexture(textureNumber)
    }

    fun attachShader(program: Int, shader: Int) {
        GLES20.glAttachShader(program, shader)
    }

    fun bindAttribLocation(program: Int, index: Int, name: String) {
        GLES20.glBindAttribLocation(program, index, name)
    }

    fun bindTexture(textureType: Int, texture: Int) {
        GLES20.glBindTexture(textureType, texture)
    }

    fun blendFunc(sfactor: Int, dfactor: Int) {
        GLES20.glBlendFunc(sfactor, dfactor)
    }

    fun blendFuncSeparate(srcRGB: Int, dstRGB: Int, srcAlpha: Int, dstAlpha: Int) {
        GLES20.glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha)
    }

    fun clear(mask: Int) {
        GLES20.glClear(mask)
    }

    fun clearColor(red: Float, green: Float, blue: Float, alpha: Float) {
        GLES20.glClearColor(red, green, blue, alpha)
    }

    fun colorMask(red: Boolean, green: Boolean, blue: Boolean, alpha: Boolean) {
        GLES20.glColorMask(red, green, blue, alpha)
    }

    fun compileShader(shader: Int) {
        GLES20.glCompileShader(shader)
    }

    fun createProgram(): Int {
        return GLES20.glCreateProgram()
    }

    fun createShader(type: Int): Int {
        return GLES20.glCreateShader(type)
    }

    fun deleteProgram(program: Int) {
        GLES20.glDeleteProgram(program)
    }

    fun deleteShader(shader: Int) {
        GLES20.glDeleteShader(shader)
    }

    fun disable(what: Int) {
        GLES20.glDisable(what)
    }

    fun disableVertexAttribArray(index: Int) {
        GLES20.glDisableVertexAttribArray(index)
    }

    fun drawElements(mode: Int, count: Int, type: Int, indices: DataBuffer?) {
        // Rewinds the index buffer, because a put such as ShortDataBuffer.putValues leaves the
        // position after the written values. Without the rewind, GL would read indices from the
        // end of the buffer.
        indices?.buffer?.position(0)
        GLES20.glDrawElements(mode, count, type, indices?.buffer as Buffer?)
    }

    fun enable(what: Int) {
        GLES20.glEnable(what)
    }

    fun enableVertexAttribArray(index: Int) {
        GLES20.glEnableVertexAttribArray(index)
    }

    fun generateMipmap(target: Int) {
        GLES20.glGenerateMipmap(target)
    }

    fun getError(): Int {
        return GLES20.glGetError()
    }

    fun getProgramInfoLog(program: Int): String {
        return GLES20.glGetProgramInfoLog(program)
    }

    /**
     * offset is the index into params where the result is written.
     */
    fun getProgramiv(program: Int, pname: Int, params: IntArray, offset: Int) {
        // Paired with linkStatus after linkProgram, params[offset] receives the value of `true`
        // when linking succeeded.
        GLES20.glGetProgramiv(program, pname, params, offset)
    }

    fun getShaderInfoLog(shader: Int): String {
        return GLES20.glGetShaderInfoLog(shader)
    }

    fun getShaderiv(shader: Int, pname: Int, params: IntArray, offset: Int) {
        // Paired with compileStatus after compileShader, params[offset] receives the value of
        // `true` when compilation succeeded, and getShaderInfoLog explains a failure.
        GLES20.glGetShaderiv(shader, pname, params, offset)
    }

    fun getString(name: Int): String {
        return GLES20.glGetString(name)
    }


    fun newBatch(renderer: StageRenderer, maxSprites: Int, textureCount: Int): Batch {
        // Returns the concrete RenderBatch for this renderer, sprite limit and texture count.
        return RenderBatch(renderer, maxSprites, textureCount)
    }

    fun getUniformLocation(program: Int, name: String): Int {
        // GL returns -1 for a name that is not an active uniform, and uniform calls made with -1
        // are silently ignored.
        return GLES20.glGetUniformLocation(program, name)
    }

    fun linkProgram(program: Int) {
        GLES20.glLinkProgram(program)
    }


    fun scissor(x: Int, y: Int, width: Int, height: Int) {
        GLES20.glScissor(x, y, width, height)
    }

    fun shaderSource(shader: Int, string: String) {
        GLES20.glShaderSource(shader, string)
    }

    fun stencilFunc(func: Int, ref: Int, mask: Int) {
        GLES20.glStencilFunc(func, ref, mask)
    }

    fun stencilOp(fail: Int, zfail: Int, zpass: Int) {
        GLES20.glStencilOp(fail, zfail, zpass)
    }

    fun uniform1f(location: Int, x: Float) {
        GLES20.glUniform1f(location, x)
    }

    fun uniform1i(location: Int, x: Int) {
        GLES20.glUniform1i(location, x)
    }

    fun uniform2fv(location: Int, count: Int, v: FloatArray?, offset: Int) {
        // count is in vec2 elements, so count 3 reads six floats starting at v[offset].
        GLES20.glUniform2fv(location, count, v, offset)
    }

    fun uniform3fv(location: Int, count: Int, v: FloatArray?, offset: Int) {
        GLES20.glUniform3fv(location, count, v, offset)
    }

    fun uniform4fv(location: Int, count: Int, v: FloatArray?, offset: Int) {
        GLES20.glUniform4fv(location, count, v, offset)
    }

    fun uniformMatrix2fv(location: Int, count: Int, transpose: Boolean, value: FloatArray?, offset: Int) {
        // In OpenGL ES 2.0, transpose must be false or GL records an invalid-value error.
        GLES20.glUniformMatrix2fv(location, count, transpose, value, offset)
    }

    fun uniformMatrix4fv(location: Int, count: Int, transpose: Boolean, values: FloatArray?, offset: Int) {
        GLES20.glUniformMatrix4fv(location, count, transpose, values, offset)
    }

    fun useProgram(program: Int) {
        GLES20.glUseProgram(program)
    }

    fun vertexAttribPointer(
        index: Int,
        size: Int,
        type: Int,
        normalized: Boolean,
        stride: Int,
        vertices: DataBuffer?,
        offset: Int
    ) {
        // position(offset) returns the same buffer with its position moved, so GL reads from that
        // element. For example, offset 2 on a FloatDataBuffer starts at byte 8, while stride stays
        // in bytes. GL reads this client memory at draw time, so the buffer must stay filled until
        // drawElements.
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, vertices?.buffer?.position(offset))
    }

    fun viewport(x: Int, y: Int, width: Int, height: Int) {
        GLES20.glViewport(x, y, width, height)
    }

    fun hasContext(renderer: StageRenderer): Boolean {
        // With EGL available, the answer comes from the current context.
        if (Build.VERSION.SDK_INT >= 17) {
            return EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT
        }
        // Without EGL14, the answer falls back to renderer state: true only when isActive is
        // false.
        return !renderer.isActive
    }

    // Mode 0 blends by source alpha, mode 2 adds, mode 3 turns blending off; other modes change nothing.
    fun setBlendMode(value: Int) {
        when (value) {
            0 -> {
                GLES20.glEnable(GLES20.GL_BLEND)
                // Blends by source alpha, so a source alpha of 0.25 gives 25% source colour and
                // 75% destination colour.
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            }

            2 -> {
                GLES20.glEnable(GLES20.GL_BLEND)
                // Adds source and destination colours, which saturate at full intensity in
                // fixed-point colour buffers.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE)
            }

            3 -> GLES20.glDisable(GLES20.GL_BLEND)
        }
    }
}
