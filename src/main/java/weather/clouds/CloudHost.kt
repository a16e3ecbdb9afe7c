/*
 * Keeps its Cloud children in a list and, while playing, moves them on every ticker tick. update
 * sets the shared speed and trims or adds clouds, placing new ones by width and height, so those
 * must be set first. move advances each cloud by its speed and wraps it round to the far edge.
 */
package weather.clouds

import app.time.Ticker
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureRegion

/**
 * The clouds of a sky layer: a number of them spread across its width, drifting with the wind and
 * coming back in on the other side.
 */
class CloudHost(private val ticker: Ticker) : DisplayObjectContainer() {
    val spawner = CloudSpawner(this)
    val clouds = ArrayList<Cloud>()
    var width = 0f
    var height = 0f
    var isPlay = false
        set(value) {
            // Only a real change touches the ticker, so the listener is never added twice.
            if (field == value) return
            field = value
            if (value) ticker.onTick.add(onTick) else ticker.onTick.remove(onTick)
        }
    private var speed = 0f
    private val onTick = EventListener<Event> { move(ticker.deltaMs) }

    /**
     * Keeps count clouds made of the regions, moving at the wind speed in metres a second.
     */
    fun update(count: Int, regions: Array<TextureRegion>, windSpeed: Float) {
        // Four pixels a second per metre a second: a 5 m/s wind gives 20, and a negative wind
        // moves clouds left.
        speed = windSpeed * 4
        while (clouds.size > count) {
            val cloud = clouds.removeAt(clouds.size - 1)
            cloud.dispose()
        }
        // New clouds are spread by the new count and never by count 0; regions must not be empty
        // here. For count 4 and width 800, cloud 1 is centred at x 300, and (1*7)%5 = 2 puts it at
        // 0.35 of the height. Heights stay within 0.15 to 0.55 of it.
        while (clouds.size < count) {
            val i = clouds.size
            val sprite = Sprite(regions[i % regions.size])
            val cloud = Cloud(sprite, speed)
            cloud.x = width * (i + 0.5f) / count - sprite.width / 2
            cloud.y = height * (0.15f + 0.5f * ((i * 7) % 5) / 5f)
            clouds.add(cloud)
            addChild(cloud)
        }
        clouds.forEach { it.speed = speed }
    }

    private fun move(deltaMs: Long) {
        for (cloud in clouds) {
            cloud.x += cloud.speed * deltaMs / 1000f
            val w = cloud.sprite.width
            // A cloud past the right edge restarts fully hidden at the left, and one fully past
            // the left restarts at the right.
            if (cloud.x > width) cloud.x = -w else if (cloud.x < -w) cloud.x = width
        }
    }

    override fun doDispose() {
        // Removes the tick listener before disposing.
        isPlay = false
        super.doDispose()
    }
}
