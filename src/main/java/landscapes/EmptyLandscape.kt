/*
 * A Landscape subclass whose setContext() initialises with the store and null as the second
 * argument.
 */
package landscapes

import store.LandscapeStore
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * What a host shows while it has no landscape: only the sky.
 */
class EmptyLandscape : Landscape() {
    override fun setContext(value: LandscapeStore) {
        init(value, null)
    }
}
