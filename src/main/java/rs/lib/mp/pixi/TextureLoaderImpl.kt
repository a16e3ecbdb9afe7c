/*
 * Puts AndroidTextureLoader behind this name; the String constructor wraps the path in a
 * ResourcePath to use as the locator.
 */
package rs.lib.mp.pixi

import app.device.ResourcePath
import resource.ResourceLocator
import rs.lib.android.pixi.AndroidTextureLoader

class TextureLoaderImpl(renderer: StageRenderer, locator: ResourceLocator) : AndroidTextureLoader(renderer, locator) {
    constructor(renderer: StageRenderer, path: String) : this(renderer, ResourcePath(path))
}
