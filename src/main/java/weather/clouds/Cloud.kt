/*
 * Wraps one sprite as the container's only child, so CloudHost moves the whole cloud by its x,
 * with a speed kept per cloud.
 */
package weather.clouds

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite

/**
 * One cloud drifting across the sky at speed pixels a second, to the right when positive.
 */
class Cloud(val sprite: Sprite, var speed: Float) : DisplayObjectContainer() {
    var fader: CloudFader? = null

    init {
        addChild(sprite)
    }
}
