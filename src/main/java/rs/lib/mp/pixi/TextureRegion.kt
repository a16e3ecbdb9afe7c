/*
 * Pairs a texture with a frame; without one, a frame reading the texture's full size live is used,
 * and its setters do nothing.
 */
package rs.lib.mp.pixi

class TextureRegion(val texture: Texture, val frame: Frame) {
    /**
     * If frame is not set.
     */
    constructor(texture: Texture) : this(texture, TextureBackedFrame(texture))

    private class TextureBackedFrame(private val texture: Texture) : Frame() {
        override fun getHeight(): Float {
            return texture.height.toFloat()
        }

        override fun getWidth(): Float {
            return texture.width.toFloat()
        }

        override fun setHeight(value: Float) {}
        override fun setWidth(value: Float) {}


    }
}
