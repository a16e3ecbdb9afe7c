/*
 * Gives sky components the texture atlas they draw from.
 */
package cd

import rs.lib.mp.pixi.TextureAtlas

/**
 * What sky components draw with.
 */
interface SkyContext {
    val atlas: TextureAtlas
}
