/*
 * Runs one bird at a time across the sky. A timer tick spawns a bird from the shared sprite tree,
 * and each frame tick moves it until it leaves the view. Attaching hooks up both listeners, and
 * detaching drops them and the bird. The spawn timer runs only while the part is attached and
 * playing.
 */
package bd

import app.time.DelayTimer
import random.RandomUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.core.CoreGlStage
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Birds of a kind ("crow") that now and then fly across the sky by day, vectorHeight over the
 * land.
 */
class BirdsPart(distance: Float, name: String, tag: String) : LandscapePart(name, tag) {
    var kind = "crow"
    var vectorHeight = 100f
    private var bird: DisplayObject? = null
    private var speed = 0f
    private val spawnTimer = DelayTimer(30000L)
    private val onSpawn = EventListener<Event> { spawn() }
    private val onTick = EventListener<Event> { fly(context.ticker.deltaMs) }

    init {
        this.distance = distance
    }

    private fun spawn() {
        // Set first so that each try rerolls the wait, bird or not; the timer has already posted
        // its next tick, so the new delay counts from the one after.
        spawnTimer.delay = RandomUtils.randomInt(20000, 90000).toLong()
        if (bird != null || context.environment.isNight()) return
        val tree = CoreGlStage.getThreadInstance().coreTexturesRepo.landscapeShareTask.spriteTree ?: return
        val dob = tree.buildTreeByKey(kind.replaceFirstChar { it.uppercase() }) ?: return
        val leftToRight = Math.random() < 0.5
        // Speed is in px per ms; a bird flying left to right is mirrored.
        speed = (if (leftToRight) 0.1f else -0.1f) * vectorScale
        dob.scaleX = if (leftToRight) -vectorScale else vectorScale
        dob.scaleY = vectorScale
        // With vectorScale 1 and width 1000, a bird from the left starts at -50 and is removed
        // past 1100, about 11500 ms later.
        dob.x = if (leftToRight) -50 * vectorScale else view.width + 50 * vectorScale
        dob.y = view.skyHorizonLevel - vectorHeight * vectorScale
        setDistanceColorTransform(dob, distance)
        container.addChild(dob)
        bird = dob
    }

    private fun fly(deltaMs: Long) {
        val b = bird ?: return
        b.x += speed * deltaMs
        if (b.x < -100 * vectorScale || b.x > view.width + 100 * vectorScale) {
            b.dispose()
            bird = null
        }
    }

    override fun doAttach() {
        spawnTimer.onTick.add(onSpawn)
        context.ticker.onTick.add(onTick)
        if (isPlay) spawnTimer.start()
    }

    override fun doDetach() {
        spawnTimer.stop()
        spawnTimer.onTick.remove(onSpawn)
        context.ticker.onTick.remove(onTick)
        bird?.dispose()
        bird = null
    }

    override fun doPlay(play: Boolean) {
        spawnTimer.setPlay(play && isAttached)
    }

    override fun doDispose() {
        spawnTimer.dispose()
    }
}
