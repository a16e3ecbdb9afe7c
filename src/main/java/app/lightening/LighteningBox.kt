/*
 * Shows lightning sprites over the sky in step with the landscape's thunder model. While content
 * is visible, thunder events drive it. A loading trigger starts the one-time atlas load. A flash
 * start builds an item from the atlas, places it by the bolt position and tracks it by the bolt's
 * uin. A bolt finish removes that item. doLayout scales every tracked item to the box height.
 */
package app.lightening

import format.NumberFormatter
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import sky.Sky
import app.sky.core.SkyComponent
import thunder.ThunderboltEvent
import core.Log

class LighteningBox(sky: Sky) : SkyComponent(sky) {

    private lateinit var atlas: TextureAtlas
    private var atlasTask: TextureAtlasLoadTask? = null

    /**
     * Items on screen, keyed by bolt uin; a flash adds an entry and the matching finish removes
     * it.
     */
    private val lighteningMap = HashMap<String, LighteningItem>()
    private var lighteningIndex = 1

    override fun doContentVisible(value: Boolean) {
        val thunderModel = skyModel.landscapeContext.thunderModel
        // Listeners are attached only while visible and are detached on hide. Becoming visible
        // also takes leftover items off the display, but their map entries remain.
        if (value) {
            thunderModel.onLoadingTrigger.add(onLoadingTrigger)
            thunderModel.onBoltFlashStart.add(onBoltFlashStart)
            thunderModel.onBoltFinish.add(onBoltFinish)
            thunderModel.onIdle.add(onIdle)
            for (key in lighteningMap.keys) {
                val lightening = checkNotNull(lighteningMap[key])
                if (lightening.parent != null) removeChild(lightening)
            }
        } else {
            thunderModel.onLoadingTrigger.remove(onLoadingTrigger)
            thunderModel.onBoltFlashStart.remove(onBoltFlashStart)
            thunderModel.onBoltFinish.remove(onBoltFinish)
            thunderModel.onIdle.remove(onIdle)
        }
    }


    override fun doLayout() {
        for (key in lighteningMap.keys) {
            val lightening = checkNotNull(lighteningMap[key])
            // Scale makes the body 5% taller than the box: height 1000 with a 500-high body gives
            // 2.1, and cloud cover 0.2 lowers it to 2.0.
            var scale = (height + height * 0.05f) / lightening.getBody().height
            val cloudiness = landscapeContext.cloudCover
            // make lightning less noticeable at low cloudiness
            if (cloudiness < 0.4f) {
                scale -= cloudiness / 2f
            }
            lightening.scaleX = scale
            lightening.scaleY = scale
            lightening.y = -lightening.getBody().height * 0.1f
        }
    }

    fun createLightening(randomIndex: Int): LighteningItem {
        val texture = atlas.lookupRegion("lightening_${NumberFormatter.format(randomIndex)}")
        val body = Sprite(texture)
        return LighteningItem(body)
    }

    fun isAtlasReady() = this::atlas.isInitialized

    fun loadAtlas(): TextureAtlasLoadTask {
        // Only one load task is ever created; later calls return it whether it is running,
        // finished or failed.
        atlasTask ?.let { return it }
        val renderer = checkNotNull(sky.stage).renderer
        atlasTask = TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2)

        atlasTask!!.onFinishCallback = onAtlasLoadFinish
        atlasTask!!.start()
        return atlasTask!!
    }

    private val onLoadingTrigger = object : EventListener<ThunderboltEvent> {
        override fun onEvent(value: ThunderboltEvent?) {
            if (atlasTask == null) loadAtlas()
        }
    }

    private val onBoltFlashStart = object : EventListener<ThunderboltEvent> {
        override fun onEvent(value: ThunderboltEvent?) {
            if (atlasTask == null) {
                // ignoring flash
            } else {
                val bolt = (value as ThunderboltEvent).bolt
                // Flashes are dropped until the atlas task has finished without error, so
                // createLightening runs only after a successful load.
                if (checkNotNull(atlasTask).isRunning) {
                    // ignoring flash
                } else if (checkNotNull(atlasTask).error != null) {
                    // ignoring flash
                } else {
                    // Textures 2 to 7 are used in turn. From index 1 the flash loads 2 and the
                    // index becomes 2; at 6 it loads 7, the index reaches 7 and wraps back to 1.
                    val lightening = createLightening(lighteningIndex + 1)
                    ++lighteningIndex
                    if (lighteningIndex == 7) {
                        lighteningIndex = 1
                    }
                    // A repeated uin is logged and then overwritten, so the earlier item is no
                    // longer tracked for removal.
                    if (lighteningMap[bolt.uin] != null) {
                        Log.info("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
                    }
                    lighteningMap[bolt.uin] = lightening
                    addChild(lightening)
                    // Bolt position -1 maps to the left edge, 0 to the centre and 1 to the right
                    // edge. Width 800 and position 0.5 give 600, minus half the unscaled body
                    // width to centre the item.
                    lightening.x = width * (bolt.position + 1) / 2 - lightening.getBody().width / 2
                    invalidate()
                }
            }
        }
    }

    private val onBoltFinish = object : EventListener<ThunderboltEvent> {
        override fun onEvent(value: ThunderboltEvent?) {
            if (atlasTask != null) {
                val bolt = (value as ThunderboltEvent).bolt
                val lightening = lighteningMap[bolt.uin]
                if (lightening != null) {
                    // The item may already be off the display after content became visible again.
                    // That case is only logged, and the map entry is dropped either way.
                    if (lightening.parent != null) {
                        removeChild(lightening)
                    } else {
                        Log.info("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.uin)
                    }
                    lighteningMap.remove(bolt.uin)
                }
            }
        }
    }

    private val onIdle = object : EventListener<ThunderboltEvent> {
        override fun onEvent(value: ThunderboltEvent?) {
            if (atlasTask == null) {
            }
        }
    }

    private val onAtlasLoadFinish = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            // On error the atlas stays unassigned, and because loadAtlas never makes a new task,
            // flashes keep being ignored.
            if (checkNotNull(atlasTask).error == null) {
                atlas = checkNotNull(atlasTask).atlas
            } else {
                Log.info("LighteningBox texture load error...\n" + checkNotNull(atlasTask).error)
            }
        }
    }

}
