/*
 * Renders an animated wave data texture. loadAnimationData starts 64 texture loads and counts the
 * ones that finish successfully. Once all have finished, update blends two consecutive frames
 * through the geo_waves shader into a 256x256 mipmapped target, using the shared framebuffer. init
 * must run before recompileShaders, which loads the shader on its first call and recompiles it on
 * later calls. Both must run before update. Until loading completes, getDataTexture returns the
 * 1x1 fallback instead of the rendered target.
 */
package yo.lib.gl.effects.water.real

import android.opengl.GLES20
import framebuffer.Framebuffer
import geometry.ScreenQuad
import java.nio.ByteBuffer
import kotlin.math.floor
import app.render2.GlSurfaceRenderer
import app.render2.TextureManager
import rs.lib.android.pixi.AndroidTexture
import rs.lib.android.pixi.AnimationTask
import rs.lib.mp.pixi.Frame
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.Texture
import gl.buffers.ShaderProgram
import shader.WindOffset

class GeometricWaves {
    private lateinit var renderer: GlSurfaceRenderer
    private lateinit var fbo: Framebuffer
    private lateinit var geoWavesShader: ShaderProgram
    private lateinit var geoWavesData: AndroidTexture
    private lateinit var emptyData: AndroidTexture
    private var isInitialized = false
    private var quad: ScreenQuad = ScreenQuad()
    private val geoWavesAnimation: Array<AnimationTask?> = arrayOfNulls(NUM_GEO_TEXTURES)
    /**
     * Counts the loads still outstanding. Only successful, uncancelled finishes decrement it, so a
     * single failed frame keeps isLoaded false.
     */
    private var animationLoadCounter = NUM_GEO_TEXTURES

    companion object {
        private const val NUM_GEO_TEXTURES = 64
        private const val GEO_WAVE_RESOLUTION = 128
    }

    fun init(renderer: GlSurfaceRenderer, fbo: Framebuffer) {
        this.renderer = renderer
        this.fbo = fbo
        val tm = renderer.textureRegistry
        geoWavesData = AndroidTexture(tm, 256, 256, 4, Texture.FILTER_REPEAT or Texture.FILTER_MIPMAPS or Texture.FILTER_BILINEAR, Texture.DATATYPE_BYTE)
        // 1x1 fallback texture returned until all animation frames are loaded
        val buf = ByteBuffer.allocate(4)
        buf.putInt(0x7f7fff7f)
        // putInt moved the position to 4, so rewinding lets the texture read the bytes from the
        // start.
        buf.rewind()
        emptyData = AndroidTexture(tm, 1, 1, 4, buf, Texture.FILTER_NEAREST)
    }

    fun loadAnimationData (renderer: StageRenderer, path: String) {
        // Resets the count so that isLoaded stays false while the new frames load.
        animationLoadCounter = NUM_GEO_TEXTURES
        for (i in 0 until NUM_GEO_TEXTURES) {
            val name = path + "/anim" + i + ".png"
            val textureTask: AnimationTask =
                    (renderer.textureRegistry as TextureManager).loadTexture(name, Texture.FILTER_REPEAT or Texture.FILTER_BILINEAR)

            textureTask.onFinishCallbackFun = {
                if (!textureTask.isCancelled && textureTask.error == null) {
                    animationLoadCounter--
                }
            }
            geoWavesAnimation[i] = textureTask
        }
    }

    fun dispose(complete: Boolean) {
        // The shader and the owned textures are freed only on a complete dispose. The animation
        // tasks are dropped either way, and resetting the counter makes getDataTexture fall back
        // to emptyData.
        if (complete) {
            renderer.shaderManager.release(geoWavesShader)
            geoWavesData.release()
            emptyData.release()
        }
        for (i in 0 until NUM_GEO_TEXTURES) {
            geoWavesAnimation[i]?.dispose()
            geoWavesAnimation[i] = null
        }
        animationLoadCounter = NUM_GEO_TEXTURES
    }

    fun isLoaded(): Boolean {
        return animationLoadCounter == 0
    }

    fun recompileShaders (macros: Set<String>) {
        if (isInitialized) {
            geoWavesShader.recompile(macros)
        }
        else {
            geoWavesShader = renderer.shaderManager.load(renderer, "water/shaders/geo_waves.glsl", macros)
            isInitialized = true;
        }
    }

    fun getDataTexture(): AndroidTexture {
        return if(isLoaded()) geoWavesData else emptyData
    }

    fun update (params3: FloatArray, time: Float, windOffset: WindOffset) {
        //compute frame times
        val frameTime = time * GEO_WAVE_RESOLUTION
        val geo_frame0 = floor(frameTime).toInt() % NUM_GEO_TEXTURES
        val geo_frame1 = (geo_frame0 + 1) % NUM_GEO_TEXTURES
        val geo_frame_time = frameTime - floor(frameTime)

        val geoWavesShader = geoWavesShader
        geoWavesShader.bind()
        geoWavesShader.setUniform("geo_frame_time", geo_frame_time)
        geoWavesShader.setUniformArray("params3", params3, 1)
        geoWavesShader.setUniformArray("offset", windOffset.toFloatArray(), 1)

        val isLoaded = isLoaded()
        // The two frames are bound to texture units 0 and 1 only when every task has loaded,
        // because the !! dereferences below assume a finished bitmap.
        if (isLoaded) {
            val data0 = geoWavesAnimation[geo_frame0]!!.bitmapTexture!!
            val data1 = geoWavesAnimation[geo_frame1]!!.bitmapTexture!!

            data0.bind(0)
            data1.bind(1)
        }

        val fbo = fbo
        fbo.setSize(geoWavesData.width, geoWavesData.height)
        fbo.bind()
        fbo.attachTexture(0, geoWavesData, true)
        // Blending and scissoring are turned off so the quad overwrites every texel of the target.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)

        // A clip-space rectangle from -1 to 1 fills the viewport and is sampled over the full 0..1
        // texture range.
        val region = Frame(-1f, -1f, 2f, 2f)
        val wholeRegion = Frame(0f, 0f, 1f, 1f)
        quad.draw(region, wholeRegion)
        fbo.unbind()
        // The target was created with FILTER_MIPMAPS, so its mip levels are requested again after
        // each redraw.
        geoWavesData.requestMipmapsGeneration()
    }
}
