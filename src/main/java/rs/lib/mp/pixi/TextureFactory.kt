/*
 * Creates textures as AndroidTexture, passing size, component count, filter and data type through
 * unchanged.
 */
package rs.lib.mp.pixi

import rs.lib.android.pixi.AndroidTexture

object TextureFactory {
    fun createTexture(manager: TextureRegistry, width: Int, height: Int, components: Int, filter: Int, dataType: Int): Texture {
        return AndroidTexture(manager, width, height, components, filter, dataType)
    }
}
