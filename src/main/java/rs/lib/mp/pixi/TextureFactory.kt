package rs.lib.mp.pixi

import rs.lib.android.pixi.AndroidTexture

object TextureFactory {
    /**
     * Always creates an AndroidTexture, passing the five values in order.
     */
    fun createTexture(manager: TextureRegistry, value1: Int, value2: Int, value3: Int, value4: Int, value5: Int): Texture {
        return AndroidTexture(manager, value1, value2, value3, value4, value5)
    }
}
