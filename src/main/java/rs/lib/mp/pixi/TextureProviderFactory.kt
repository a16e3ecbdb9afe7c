/*
 * Creates TextureLoaderImpl loaders bound to a renderer, from either a path string or a resource
 * locator.
 */
package rs.lib.mp.pixi

import resource.ResourceLocator
import rs.lib.mp.pixi.TextureLoaderImpl

object TextureProviderFactory {
    fun createTextureProviderFromPath(renderer: StageRenderer, path: String): TextureLoader {
        return TextureLoaderImpl(renderer, path)
    }

    fun createTextureProvider(renderer: StageRenderer, locator: ResourceLocator): TextureLoader {
        return TextureLoaderImpl(renderer, locator)
    }
}
