/*
 * Holds a landscape photo as a sprite on its texture region, next to the optional depth and
 * parallax textures and the depth info; the parallax focus, offset and radius are only stored
 * here, through their setters, for whatever reads them.
 */
package yo.lib.gl.stage.landscape.photo

import kotlinx.serialization.json.JsonObject
import rs.lib.android.pixi.AndroidTexture
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureRegion
import store.LandscapeStore

/**
 * The photo of a photo landscape. With a depth or parallax texture its near parts may sway
 * against the far ones by the parallax offset.
 */
class PhotoSprite(
    val context: LandscapeStore,
    val depthInfo: JsonObject?,
    texture: AndroidTexture,
    val depthTexture: AndroidTexture?,
    val parallaxTexture: AndroidTexture?
) : Sprite(TextureRegion(texture)) {
    var parallaxFocus = 0f
        private set
    /**
     * Two slots, x at 0 and y at 1; the array itself stays the same, so a held reference sees
     * later setParallaxOffset calls.
     */
    val parallaxOffset = FloatArray(2)
    val parallaxRadius = FloatArray(2)

    init {
        name = "photo"
    }

    fun setParallaxFocus(value: Float) {
        parallaxFocus = value
    }

    fun setParallaxOffset(x: Float, y: Float) {
        parallaxOffset[0] = x
        parallaxOffset[1] = y
    }

    fun setParallaxRadius(x: Float, y: Float) {
        parallaxRadius[0] = x
        parallaxRadius[1] = y
    }
}
