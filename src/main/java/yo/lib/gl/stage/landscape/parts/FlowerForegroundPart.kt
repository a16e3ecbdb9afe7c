/*
 * A season book part set not to take the land role.
 */
package yo.lib.gl.stage.landscape.parts

/**
 * Plants in front of the land, with art of their own for each season under assetsDir.
 */
class FlowerForegroundPart(name: String) : SpriteTreeSeasonBook(name) {
    init {
        isLandRole = false
    }
}
