/*
 * Builds the sun from a disc and a crown sprite added on top of it. Both are pivoted at their
 * centres, so the container's position marks the sun's centre. SunBox scales the crown and sets
 * alpha on the two sprites separately.
 */
package app.scene

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureAtlas

class SunSprite(atlas: TextureAtlas) : DisplayObjectContainer() {
    val sunSprite: Sprite
    val crownSprite: Sprite

    init {
        this.name = "Sun"

        // The disc reuses the same moon_back region that MoonView uses for the moon's back layer.
        sunSprite = Sprite(atlas.lookupRegion("moon_back"))
        sunSprite.pivotX = sunSprite.width / 2
        sunSprite.pivotY = sunSprite.height / 2
        sunSprite.scaleX = 1f
        sunSprite.scaleY = 1f
        this.addChild(sunSprite)

        crownSprite = Sprite(atlas.lookupRegion("crown"))
        crownSprite.pivotX = crownSprite.width / 2
        crownSprite.pivotY = crownSprite.height / 2
        crownSprite.scaleX = 1f
        crownSprite.scaleY = 1f
        this.addChild(crownSprite)
    }
}
