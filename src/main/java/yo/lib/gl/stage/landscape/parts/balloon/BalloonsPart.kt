/*
 * Spawns balloons on a timer while attached and playing. On each ticker tick it moves every live
 * balloon, up at a fixed rate and sideways with the wind, and disposes of it once it has risen out
 * of view.
 */
package yo.lib.gl.stage.landscape.parts.balloon

import app.time.DelayTimer
import random.RandomUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.core.CoreGlStage
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Hot-air balloons: now and then, in fair weather by day, one rises from behind the trees at the
 * ground level and drifts off with the wind.
 */
class BalloonsPart(name: String, tag: String) : LandscapePart(name, tag) {
    var groundLevel = 0f
    private val balloons = ArrayList<DisplayObject>()
    private val spawnTimer = DelayTimer(60000L)
    private val onSpawn = EventListener<Event> { spawn() }
    private val onTick = EventListener<Event> { move(context.ticker.deltaMs) }

    init {
        distance = 2000f
    }

    private fun spawn() {
        // Every call, even one that spawns nothing, picks the next wait at random between one and
        // five minutes.
        spawnTimer.delay = RandomUtils.randomInt(60000, 300000).toLong()
        // At most two balloons are up at once, since a third is refused while two exist.
        if (context.environment.isNight() || context.cloudCover > 0.5f || balloons.size > 1) return
        val tree = CoreGlStage.getThreadInstance().coreTexturesRepo.aircraftsTask.spriteTree ?: return
        val balloon = tree.buildTreeByKey(SYMBOL) ?: return
        balloon.x = RandomUtils.randomFloat(0.2f, 0.8f) * view.width
        balloon.y = groundLevel
        balloon.scale = 0.5f * vectorScale
        setDistanceColorTransform(balloon, distance)
        container.addChild(balloon)
        balloons.add(balloon)
    }

    private fun move(deltaMs: Long) {
        var wind = context.windSpeed
        if (wind.isNaN()) wind = 0f
        // Iterates over a copy so that balloons can be removed inside the loop.
        for (balloon in ArrayList(balloons)) {
            // The rise is 0.02 units per ms at vectorScale 1, so going from groundLevel 400 to
            // below -200 takes 30 seconds.
            balloon.y -= 0.02f * deltaMs * vectorScale
            balloon.x += wind * 0.005f * deltaMs * vectorScale
            if (balloon.y < -200 * vectorScale) {
                balloons.remove(balloon)
                balloon.dispose()
            }
        }
    }

    override fun doAttach() {
        spawnTimer.onTick.add(onSpawn)
        context.ticker.onTick.add(onTick)
        // The timer runs only when the part is attached and playing; doPlay applies the same rule.
        if (isPlay) spawnTimer.start()
    }

    override fun doDetach() {
        spawnTimer.stop()
        spawnTimer.onTick.remove(onSpawn)
        context.ticker.onTick.remove(onTick)
        balloons.forEach { it.dispose() }
        balloons.clear()
    }

    override fun doPlay(play: Boolean) {
        spawnTimer.setPlay(play && isAttached)
    }

    override fun doSpecialEvent(event: String?): Boolean {
        // The spawnBalloon event goes through the same checks as the timer.
        if (event != "spawnBalloon") return false
        spawn()
        return true
    }

    override fun doDispose() {
        spawnTimer.dispose()
    }

    companion object {
        const val SYMBOL = "Balloon"
    }
}
