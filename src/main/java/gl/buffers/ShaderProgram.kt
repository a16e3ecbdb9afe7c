/*
 * Builds and runs one GL program whose two stages come from a single source. compile makes each
 * stage through compileStage with a define header and binds attributes in the order they appear in
 * the source. It then links and stores the program only on success. Uniform locations are looked
 * up lazily and cached for the current program. Every call goes to GL, so it must run on the
 * thread that holds the GL context.
 */
package gl.buffers

import android.opengl.GLES20
import core.Log

/**
 * One GL program built from a .glsl file holding both stages: the source is compiled once with
 * VERTEX and once with FRAGMENT defined, after the program's own defines. Attribute i is bound to
 * the i-th name of attributes.
 */
class ShaderProgram(val name: String, private val source: String, private var defines: Set<String>) {
    /**
     * 0 means not built. It is set only by a successful link and reset by dispose.
     */
    var program = 0
        private set
    /**
     * Uniform locations by name for the current program, including -1 for names GL does not find.
     */
    private val uniforms = HashMap<String, Int>()

    val isCompiled: Boolean
        get() = program != 0

    fun compile(): Boolean {
        val vs = compileStage(GlApi.vertexShader, "VERTEX")
        val fs = compileStage(GlApi.fragmentShader, "FRAGMENT")
        if (vs == 0 || fs == 0) return false
        val p = GlApi.createProgram()
        GlApi.attachShader(p, vs)
        GlApi.attachShader(p, fs)
        // Matches "attribute <type> <name>;" in source order, so the first declared attribute gets
        // location 0. The bindings take effect at the link that follows.
        ATTRIBUTE_REGEX.findAll(source).forEachIndexed { i, m -> GlApi.bindAttribLocation(p, i, m.groupValues[1]) }
        GlApi.linkProgram(p)
        val status = IntArray(1)
        GlApi.getProgramiv(p, GlApi.linkStatus, status, 0)
        GlApi.deleteShader(vs)
        // GL keeps a deleted shader alive while a program has it attached, so the linked program
        // is unaffected.
        GlApi.deleteShader(fs)
        if (status[0] != GlApi.`true`) {
            Log.i("ShaderProgram.compile(), link failed, name=$name, ${GlApi.getProgramInfoLog(p)}")
            GlApi.deleteProgram(p)
            return false
        }
        program = p
        // Cached locations belonged to any earlier program, so they are dropped.
        uniforms.clear()
        return true
    }

    private fun compileStage(type: Int, stage: String): Int {
        val header = StringBuilder()
        // For the fragment stage the header starts with "#define FRAGMENT" and adds one line per
        // define, all placed before the source.
        header.append("#define ").append(stage).append('\n')
        defines.forEach { header.append("#define ").append(it).append('\n') }
        val shader = GlApi.createShader(type)
        GlApi.shaderSource(shader, header.toString() + source)
        GlApi.compileShader(shader)
        val status = IntArray(1)
        GlApi.getShaderiv(shader, GlApi.compileStatus, status, 0)
        if (status[0] != GlApi.`true`) {
            Log.i("ShaderProgram.compileStage(), $stage failed, name=$name, ${GlApi.getShaderInfoLog(shader)}")
            GlApi.deleteShader(shader)
            return 0
        }
        return shader
    }

    fun bind() {
        GlApi.useProgram(program)
    }

    fun use() {
        bind()
    }

    /**
     * The first lookup of a name asks GL; later ones reuse the cached value until the next
     * successful compile.
     */
    private fun location(name: String): Int = uniforms.getOrPut(name) { GlApi.getUniformLocation(program, name) }

    fun setMatrix(name: String, matrix: FloatArray, count: Int) {
        GlApi.uniformMatrix4fv(location(name), count, false, matrix, 0)
    }

    fun setUniformMatrix4fv(name: String, matrix: FloatArray, count: Int) {
        setMatrix(name, matrix, count)
    }

    fun setUniform(name: String, value: Float) {
        GlApi.uniform1f(location(name), value)
    }

    /**
     * Sets count vectors, each of values.size / count floats.
     */
    fun setUniformArray(name: String, values: FloatArray, count: Int) {
        // The vector width comes from the array size: 12 floats with count 3 give width 4 and
        // uniform4fv, and 6 floats with count 3 give width 2.
        when (values.size / count) {
            1 -> GLES20.glUniform1fv(location(name), count, values, 0)
            2 -> GlApi.uniform2fv(location(name), count, values, 0)
            3 -> GlApi.uniform3fv(location(name), count, values, 0)
            else -> GlApi.uniform4fv(location(name), count, values, 0)
        }
    }

    /**
     * Builds the program again with other defines.
     */
    fun recompile(defines: Set<String>) {
        // If the new build fails, program stays 0.
        dispose()
        this.defines = defines
        compile()
    }

    fun setUniform4fv(name: String, values: FloatArray, count: Int) {
        GlApi.uniform4fv(location(name), count, values, 0)
    }

    fun dispose() {
        // Calling dispose again does nothing more, since program is then 0.
        if (program != 0) GlApi.deleteProgram(program)
        program = 0
    }

    companion object {
        private val ATTRIBUTE_REGEX = Regex("attribute\\s+\\w+\\s+(\\w+)\\s*;")
    }
}
