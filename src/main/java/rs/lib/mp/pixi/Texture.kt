/*
 * Base class for a GL texture owned by a TextureRegistry; subclasses create the GL object and set
 * id, width and height. bind activates a texture unit and binds target to id; unbind binds 0 on
 * the same unit. Mipmaps are generated lazily inside bind after requestMipmapsGeneration. dispose
 * runs the subclass's doDispose, marks the texture disposed and unregisters it from its registry.
 */
package rs.lib.mp.pixi

import gl.buffers.GlApi

/**
 * Holds information of texture
 */
abstract class Texture(val textureManager: TextureRegistry, filter: Int) {
    var components = 0
    open val isBitmap: Boolean get() = false

    fun bind(unit: Int) {
        GlApi.activeTexture(GlApi.texture0 + unit)
        GlApi.bindTexture(target, id)
        // Generates only when a request is pending and the filter has the mipmap bit. For example,
        // filter 12 (trilinear plus mipmaps) gives 12 and 8 = 8, so it generates. Without the bit,
        // the request stays pending.
        if (this.requireMipmapsGeneration && (this.filter and FILTER_MIPMAPS) != 0) {
            GlApi.generateMipmap(target)
            this.requireMipmapsGeneration = false
        }
    }

    var isDisposed: Boolean = false
        protected set

    protected open fun doDispose() {

    }

    open fun dispose() {
        doDispose()
        this.isDisposed = true
        this.textureManager.unregisterTexture(this)
    }

    protected var isRegistered: Boolean = false

    var name: String? = null

    protected var requireMipmapsGeneration: Boolean = false

    abstract fun createGLTexture(): Boolean

    /**
     * GL texture name
     */
    var id: Int = -1

    var width: Int = -1
        protected set

    var height: Int = -1
        protected set

    var originalHeight = -1

    abstract fun check()

    /**
     * True once id is non-negative; the default of -1 reads as not loaded.
     */
    val isLoaded
        get() = (id >= 0)


    var filter = filter

    abstract fun release()

    abstract fun resize(width: Int, height: Int)

    abstract val memoryConsumptionGPU: Int

    var hackScale: Float = 1f

    var dpiId: Int = -1

    var sampleSize: Int = 1

    fun requestMipmapsGeneration() {
        this.requireMipmapsGeneration = true
    }

    fun unbind (unit: Int) {
        GlApi.activeTexture(GlApi.texture0 + unit)
        GlApi.bindTexture(target, 0)
    }

    protected var target = GlApi.texture2d

    protected var dataType = GlApi.unsignedByte

    /**
     * FILTER values are distinct bits and can be combined with or; DATATYPE values are plain
     * codes, not bits.
     */
    companion object {
        const val FILTER_NEAREST = 1
        const val FILTER_BILINEAR = 2
        const val FILTER_TRILINEAR = 4
        const val FILTER_MIPMAPS = 8
        const val FILTER_ANISOTROPY = 16
        const val FILTER_REPEAT = 32
        const val DATATYPE_BYTE = 0
        const val DATATYPE_HALF_FLOAT = 1
        const val DATATYPE_FLOAT = 2
    }
}
