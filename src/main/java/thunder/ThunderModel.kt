/*
 * Drives lightning from one DelayTimer whose tick alternates between two phases. With no bolt, a
 * tick creates one, dispatches onBoltFlashStart and waits FLASH_MS. With a bolt, a tick dispatches
 * onBoltFinish and waits a random 3000 to 12000 ms. The timer runs only while both storm and play
 * are true, and update starts or stops it when that pair changes. dispose releases the timer.
 */
package thunder

import app.time.DelayTimer
import random.RandomUtils
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener

/**
 * Lightning of a thunderstorm: while the storm is on and the model plays, a bolt flashes every few
 * seconds at a random place and goes out after a moment.
 */
class ThunderModel {
    val onLoadingTrigger = EventDispatcher<ThunderboltEvent>()
    val onBoltFlashStart = EventDispatcher<ThunderboltEvent>()
    val onBoltFinish = EventDispatcher<ThunderboltEvent>()
    val onIdle = EventDispatcher<ThunderboltEvent>()
    private var storm = false
    private var play = false
    private var counter = 0
    private var bolt: Bolt? = null
    private val timer = DelayTimer(1000L)
    private val onTick = EventListener<Any> { tick() }

    init {
        timer.onTick.add(onTick)
    }

    fun setStorm(value: Boolean) {
        if (storm == value) return
        storm = value
        // Fires only when storm changes from off to on, before the timer starts, whether or not
        // play is on.
        if (value) onLoadingTrigger.dispatch(null)
        update()
    }

    fun isStorm(): Boolean = storm

    fun setPlay(value: Boolean) {
        play = value
        update()
    }

    private fun update() {
        val on = storm && play
        // Checking against the timer's state makes repeated setPlay calls with the same value
        // harmless: the timer is not restarted, so a pending flash or pause keeps its schedule.
        if (on == timer.isRunning) return
        if (on) {
            schedule(FIRST_DELAY_MS)
        } else {
            timer.stop()
            // A bolt that is lit when play or storm turns off still gets its onBoltFinish, and
            // that comes before onIdle.
            finishBolt()
            onIdle.dispatch(null)
        }
    }

    private fun schedule(delay: Long) {
        timer.stop()
        timer.delay = delay
        timer.start()
    }

    private fun tick() {
        if (bolt != null) {
            finishBolt()
            schedule(RandomUtils.randomInt(3000, 12000).toLong())
            return
        }
        // The counter is incremented before use, so names run "bolt1", "bolt2" and so on. The
        // position comes from randomFloat(-0.8f, 0.8f) within the -1 to 1 range.
        val b = Bolt("bolt" + ++counter, RandomUtils.randomFloat(-0.8f, 0.8f))
        bolt = b
        onBoltFlashStart.dispatch(ThunderboltEvent("flash", b))
        schedule(FLASH_MS)
    }

    private fun finishBolt() {
        // Does nothing when no bolt is lit. bolt is cleared before the dispatch, so a listener
        // that calls back into the model sees no bolt.
        val b = bolt ?: return
        bolt = null
        onBoltFinish.dispatch(ThunderboltEvent("finish", b))
    }

    fun dispose() {
        timer.dispose()
    }

    companion object {
        const val FIRST_DELAY_MS = 1000L
        const val FLASH_MS = 300L
    }
}
