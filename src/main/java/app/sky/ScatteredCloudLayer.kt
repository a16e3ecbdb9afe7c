/*
 * Lays out a row of cloud sprites along the bottom of the layer when the forecast is fair to
 * mostly cloudy. The layout comes from a seed drawn from the weather moment, so it stays the same
 * between redraws. updateCloudState decides visibility and picks the seed once. doValidate then
 * rebuilds the row from that seed, relights every placed sprite and sets the container alpha from
 * daylight. One sprite exists per atlas name and is reused across layouts.
 */
package app.sky

import landscape.LandscapeContextDelta
import app.random.RandomIndexPicker
import random.RandomUtils
import app.random.SeededRandom
import sky.Sky
import app.sky.core.SkyComponent
import app.time.DateFormatter
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureAtlas

class ScatteredCloudLayer(sky: Sky, private val atlas: TextureAtlas) : SkyComponent(sky) {
    /**
     * This is the layout seed, where NaN means no seed has been chosen yet. It is cleared while
     * hidden, so the next showing gets a fresh one.
     */
    private var cloudOffset = Float.NaN
    private val sprites by lazy { createSprites() }
    private val cloudContainer = DisplayObjectContainer()
    private var tintColor: Int = 0xFFFFFF
    private var sunlightColor: Int = 0xFFFFFF

    init {
        addChild(cloudContainer)
    }

    companion object {
        private val spriteNames = arrayOf("a1", "b", "c", "c2", "j")
    }

    /**
     * Each sprite is pivoted on its centre, so the later rotation and flips turn it in place; an
     * empty name list yields an empty array.
     */
    private fun createSprites(): Array<Sprite> {
        val length = spriteNames.size
        val list = ArrayList<Sprite>()
        var i = 0
        if (length > 0) {
            while (true) {
                val i2 = i + 1
                val name = spriteNames[i]
                val region = atlas.lookupRegion(name)
                val sprite = Sprite(region)
                sprite.pivotX = sprite.width / 2
                sprite.pivotY = sprite.height / 2
                list.add(sprite)
                if (i2 < length) {
                    i = i2
                } else {
                    break
                }
            }
        }
        return list.toTypedArray()
    }

    private fun applyColorTransform(sprite: Sprite) {
        // One pair of vertices gets full light, the other none; a vertical flip swaps the pairs.
        val flipped = if (sprite.scaleY < 0) 1 else 0
        // Unflipped, vertices 0 and 1 are lit and 2 and 3 are shaded; a negative scaleY swaps the
        // two pairs.
        var litVertex1 = 0
        var litVertex2 = 1
        var shadedVertex1 = 0
        var shadedVertex2 = 1
        if (flipped != 0) litVertex1 = 2
        if (flipped != 0) litVertex2 = 3
        if (flipped == 0) shadedVertex1 = 2
        if (flipped == 0) shadedVertex2 = 3
        // This requires the layer to be on a stage. The stage's tintA transform is refilled
        // between the lit and shaded pairs.
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        val colorTransform = stage.tintA
        ColorTransforms.fillLightTransform(colorTransform, tintColor, sunlightColor, 1f)
        sprite.setVertexColorTransform(litVertex1, colorTransform)
        sprite.setVertexColorTransform(litVertex2, colorTransform)
        ColorTransforms.fillLightTransform(colorTransform, tintColor, sunlightColor, 0f)
        sprite.setVertexColorTransform(shadedVertex1, colorTransform)
        sprite.setVertexColorTransform(shadedVertex2, colorTransform)
    }

    private fun updateCloudState() {
        val record = landscapeContext.weather.getRecord()
        val skyWeather = record.sky
        val earlyForecast = skyWeather.clouds.getValue()
        val laterForecast = skyWeather.laterClouds.getValue()
        val earlyCloudy = earlyForecast == "fair" || earlyForecast == "partlyCloudy" || earlyForecast == "mostlyCloudy"
        var show = true
        // If overcast is full or the later forecast is not one of the three cloudy values, the
        // early forecast decides; otherwise the clouds show. Example: a later partlyCloudy at
        // overcast 0.5 shows clouds whatever the early forecast says.
        if (record.sky.getOvercast() == 1.0f || laterForecast != "fair" && laterForecast != "partlyCloudy" && laterForecast != "mostlyCloudy") show = earlyCloudy
        cloudContainer.visible = show
        if (!show) {
            cloudOffset = Float.NaN
            return
        }
        if (cloudOffset.isNaN()) {
            val timeMs = landscapeContext.weather.getMoment().getTime()
            // The seed is the average of a seeded random float for the moment and a sub-second
            // fraction of its local time.
            cloudOffset = (RandomUtils.seededFloat(timeMs, 15f) + ((DateFormatter.toLocalTime(timeMs) % 1000) / 1000)) / 2
            invalidate()
            return
        }
        invalidate()
    }

    private fun updateLight() {
        tintColor = landscapeContext.light.getTint()
        sunlightColor = landscapeContext.atmosphere.getColorAt(4500f)
        // Only sprites placed by the last layout are relit, and an empty container returns early.
        val n = cloudContainer.children.size
        if (n <= 0) return
        var i = 0
        do {
            val i2 = i + 1
            val sprite = cloudContainer.getChildAt(i) as Sprite
            applyColorTransform(sprite)
            i = i2
        } while (i2 < n)
    }

    override fun onEvent(e: Event) {
        val delta = e.data as LandscapeContextDelta
        val weatherDelta = delta.weatherDelta
        if (delta.all) {
            updateCloudState()
            return
        }
        if (weatherDelta == null) return
        // Forecast changes can toggle visibility; a change to current weather alone only
        // revalidates layout and light.
        if (weatherDelta.all || weatherDelta.forecast) {
            updateCloudState()
        } else if (weatherDelta.current) {
            invalidate()
        }
    }

    override fun doContentVisible(visible: Boolean) {
        if (!visible) return
        updateCloudState()
    }

    override fun doValidate() {
        layoutClouds(cloudOffset)
        updateLight()
        // Alpha runs from 0.2 with no daylight to 1.0 at full daylight, so daylight 0.5 gives 0.6.
        cloudContainer.alpha = skyModel.getDaylight() * 0.8f + 0.2f
    }

    fun layoutClouds(cloudOffset: Float) {
        // The same seed always gives the same layout, and all children are removed first so the
        // reused sprites can be placed again.
        cloudContainer.removeChildren()
        val random = SeededRandom(cloudOffset)
        val list = sprites
        val count = list.size
        val picker = RandomIndexPicker(count, count, count, cloudOffset)
        var left = 0f
        if (count <= 0) return
        var j = 0
        while (true) {
            val randomSprite = list[picker.next()]
            // Scale is 1 to 1.4, each axis is flipped with even odds, and rotation is -10 to 10
            // degrees, converted to radians.
            val scale = (1 + (random.nextFloat() * 0.4)).toFloat()
            randomSprite.scaleX = scale
            randomSprite.scaleY = scale
            val flipX = random.nextFloat() > 0.5
            val flipY = random.nextFloat() > 0.5
            if (flipX) {
                randomSprite.scaleX = -randomSprite.scaleX
            }
            if (flipY) {
                randomSprite.scaleY = -randomSprite.scaleY
            }
            randomSprite.rotation = ((random.nextFloat() * 20 - 10) * Math.PI / 180).toFloat()
            // The cursor moves by -0.2 to 0.8 of the sprite width, so neighbours can overlap by up
            // to a fifth or leave a gap.
            left += ((random.nextFloat() - 0.2) * randomSprite.width).toFloat()
            if (left > width) return
            randomSprite.x = left + randomSprite.width / 2
            // Sprites are bottom-aligned, then raised by 20 to 60: a layer height of 300 and a
            // sprite height of 80 give y between 200 and 240.
            randomSprite.y = height - randomSprite.height / 2 + (-20 - random.nextFloat() * 40)
            cloudContainer.addChild(randomSprite)
            left += randomSprite.width
            // The row stops once the cursor passes the layer width or once as many sprites as
            // there are names have been placed.
            if ((left > width) || ((j + 1).also { j = it } >= count)) return
        }
    }
}
