/*
 * Plays a wind gust on wind changes after start, while play is set. A gust needs a sound manager,
 * a speed of at least 5 in either direction, and a finished wait. Each gust sets the next wait to
 * 8 to 20 seconds.
 */
package app.landscape.horses

import random.RandomUtils
import rs.lib.mp.event.EventListener
import store.LandscapeStore
import yo.lib.gl.stage.util.DynamicWindModel
import kotlin.math.abs

/**
 * The sounds of the horses landscape: a gust of wind now and then, louder the stronger the wind.
 */
class SoundController(private val context: LandscapeStore, private val windModel: DynamicWindModel) {
    var play = false
    private var started = false
    private var nextGustMs = 0L
    private val onWindChange = EventListener<Any?> { onWind() }

    fun start() {
        started = true
        windModel.onChange.add(onWindChange)
    }

    private fun onWind() {
        val soundManager = context.soundManager ?: return
        val speed = abs(windModel.speed)
        val now = System.currentTimeMillis()
        if (!play || speed < MIN_GUST_SPEED || now < nextGustMs) return
        nextGustMs = now + RandomUtils.randomInt(8000, 20000)
        // The volume is half of speed over 20, capped: speed 10 gives 0.25, and speed 20 or more
        // gives 0.5.
        soundManager.play("yolib/wind-01", (speed / 20f).coerceAtMost(1f) * 0.5f, RandomUtils.randomFloat(-0.5f, 0.5f))
    }

    fun dispose() {
        if (started) windModel.onChange.remove(onWindChange)
    }

    companion object {
        private const val MIN_GUST_SPEED = 5f
    }
}
