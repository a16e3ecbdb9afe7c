/*
 * Caches built programs by path and define key, so repeated loads with the same inputs return the
 * same ShaderProgram. load and getShader turn any defines into strings and pass them to
 * loadShader. release drops one program and deletes its GL program, while dispose only forgets the
 * cache.
 */
package gl

import app.device.ResourcePath
import gl.buffers.ShaderProgram
import rs.lib.mp.pixi.StageRenderer
import shader.ShaderDefines

/**
 * The renderer's shaders, loaded from assets and built once per path and set of defines.
 */
class ShaderManager {
    private val shaders = HashMap<String, ShaderProgram>()

    fun loadShader(renderer: StageRenderer, path: String, defines: ShaderDefines): ShaderProgram {
        // The "|" separates the path from the define key, so the same path with other defines gets
        // its own program.
        val key = path + "|" + defines.key
        shaders[key]?.let { return it }
        val source = ResourcePath(path).openStream().bufferedReader().use { it.readText() }
        val shader = ShaderProgram(path, source, defines.names)
        // The exception is thrown before caching, so the next call for this key tries the build
        // again.
        if (!shader.compile()) {
            throw IllegalStateException("Shader build failed, path=$path")
        }
        shaders[key] = shader
        return shader
    }

    fun load(renderer: StageRenderer, path: String, defines: Set<*>): ShaderProgram {
        return loadShader(renderer, path, ShaderDefines(defines.map { it.toString() }.toSet()))
    }

    fun getShader(renderer: StageRenderer, path: String, defines: Set<*>): ShaderProgram {
        return load(renderer, path, defines)
    }

    fun release(shader: ShaderProgram) {
        // Removes one cache entry holding this program, and the program is then deleted.
        shaders.values.remove(shader)
        shader.dispose()
    }

    /**
     * Forgets every program. After a context loss the old ids are gone with the context, so they
     * are not deleted; the next load builds them anew.
     */
    fun dispose() {
        shaders.clear()
    }
}
