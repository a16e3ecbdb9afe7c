/*
 * Picks clouds and attaches a CloudFader overlay showing one frame of the atlas animation.
 * findVisibleCloud keeps clouds that are in view and have no overlay, then picks one at random.
 * spawnNext falls back to the first cloud when none qualifies. scheduleSpawns posts delayed
 * spawnCloud calls 400 ms apart, with frame indices from IndexRandomizer. atlas is lateinit, so it
 * must be set before any spawnCloud runs; the controller sets it after loading.
 */
package weather.clouds

import kotlin.random.Random
import rs.lib.mp.pixi.AnimatedSubTexture
import rs.lib.mp.pixi.TextureAtlas
import util.IndexRandomizer
import random.RandomUtils

class CloudSpawner(private val host: CloudHost) {
    lateinit var atlas: TextureAtlas

    companion object {
        private val spriteNames = arrayOf("cat_00", "dog_small", "sheep_00", "teddy_drunk", "zyxel")
    }

    fun init() {

    }

    private fun findVisibleCloud(): Cloud? {
        val landscapeHeight = host.height
        val landscapeWidth = host.width
        val result = ArrayList<Cloud>()
        val clouds = this.host.clouds
        val n = clouds.size
        for (i in 0 until n) {
            val cloud = clouds.get(i)
            val speed = cloud.speed
            val sprite = cloud.sprite
            val x = cloud.x
            val y = cloud.y
            val width = sprite.width
            val height = sprite.height
            var right = x + width
            // Clouds slower than 15 in absolute speed count only when their whole width is inside
            // the view. Faster clouds moving right count only while their right edge is left of
            // the middle. For example, with a width of 1000, a 200-wide cloud at x 100 has its
            // right edge at 300, which is below 500, so it counts.
            var inView = if (Math.abs(speed) < 15f) {
                if (speed >= 0f) x > 0f && right < landscapeWidth else x > width && right < width + landscapeWidth
            } else {
                if (speed >= 0f) x > -width && right < landscapeWidth / 2 else x > landscapeWidth / 2 && right < width + landscapeWidth
            }

            // A cloud whose y is below -landscapeHeight minus a quarter of its own height is
            // excluded.
            if (y < -landscapeHeight - height / 4f) {
                inView = false
            }
            if (inView && cloud.fader === null) {
                result.add(cloud)
            }
        }

        // The index is the integer part of nextDouble times the count; with 3 candidates, 0.7
        // gives index 2.
        return if (result.size != 0) result.get(((Random.nextDouble() * result.size).toInt())) else null
    }



    /**
     * Spawn a cloud after specific delay
     * @param cloudIndex If equals -1, choose randomly
     */
    private fun scheduleSpawn(cloud: Cloud, delay: Long, cloudIndex: Int) {
        // spawnCloud re-checks the fader when the delayed call runs, so a cloud claimed in the
        // meantime is left alone.
        host.threadController.postDelayed({ this.spawnCloud(cloud, cloudIndex) }, delay)
    }

    /**
     * Spawn the cloud
     * @param cloudIndex If equals -1, choose randomly
     */
    fun spawnCloud(cloud: Cloud, cloudIndex: Int) {
        // A second request for a cloud that already has an overlay does nothing.
        if (cloud.fader != null) return
        var cloudIndex = cloudIndex
        if (cloudIndex == -1) {
            cloudIndex = RandomUtils.randomInt(0, spriteNames.size - 1)
        }
        
        val clipSet = atlas.findSubTextures("amelie")
        val animation = AnimatedSubTexture(clipSet)
        // The clip starts hidden, and CloudFader's fade-in makes it visible.
        animation.visible = false
        animation.gotoFrame(cloudIndex)
        val fader = CloudFader(cloud, animation)
        cloud.addChild(fader)

        val sprite = cloud.sprite
        val frame = fader.clipSet.subTextures[cloudIndex]
        // Scale fits the chosen frame to the cloud sprite's width and height.
        fader.scaleX = sprite.width / frame.frame.width
        fader.scaleY = sprite.height / frame.frame.height
        if (Random.nextDouble() < 0.5) {
            fader.flipX = true
        }
        cloud.fader = fader
    }

    /**
     * Spawn one more cloud if possible. Select a visible cloud to start. If no visible clouds found, choose the first cloud.
     */
    fun spawnNext() {
        var cloud = findVisibleCloud()
        if (cloud === null) {
            val clouds = host.clouds
            if (clouds.size == 0) return
            // The fallback uses the first cloud, but only when it has no overlay yet.
            cloud = clouds.get(0)
            if (cloud.fader != null) return
        }
        spawnCloud(cloud, -1)
    }

    /**
     * Schedule cloud spawns one by one with delays
     */
    fun scheduleSpawns() {
        val clouds = host.clouds
        val n = clouds.size
        var skipCount = n
        val randomizer = IndexRandomizer(spriteNames.size, 3)

        for (i in 0 until n) {
            val cloud = clouds[i]
            if (cloud.fader != null) {
                skipCount += 1
                continue
            }
            if (i == skipCount) {
                break
            }
            // Delays grow with list position, 400 ms apart, so the cloud at index 3 spawns after
            // 1200 ms. Clouds skipped for already having an overlay leave gaps in that sequence.
            scheduleSpawn(cloud, i * 400L,  randomizer.next())
        }
    }
}
