/*
 * Keeps the horse on its graze track until the set number of seconds of ticks has passed. If the
 * delay is left at zero, it finishes on the first tick.
 */
package yo.lib.gl.animals.horse.script

import yo.lib.gl.animals.horse.Horse

/**
 * The horse grazes for its life delay.
 */
class HorseGrazeScript(horse: Horse) : HorseScript(horse) {
    private var lifeMs = 0L

    fun setLifeDelaySec(value: Long) {
        lifeMs = value * 1000
    }

    override fun doStart() {
        horse.trackStack.selectTrackByName("graze_left")
    }

    override fun doTick(delta: Long) {
        lifeMs -= delta
        if (lifeMs <= 0) finish()
    }
}
