/*
 * Plays the walk track and counts its loops through control points, finishing when the count from
 * setStepCount runs out. A count of 0 or less still finishes at the first loop, since the check
 * follows the decrement.
 */
package yo.lib.gl.animals.horse.script

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.animals.horse.Horse

/**
 * The horse walks its number of steps, one a loop of the walk track.
 */
class HorseWalkScript(horse: Horse) : HorseScript(horse) {
    private var steps = 1
    private val onStep = EventListener<Event?> {
        steps--
        if (steps <= 0) finish()
    }

    fun setStepCount(value: Int) {
        steps = value
    }

    override fun doStart() {
        horse.trackStack.selectTrackByName("walk_left")
        horse.onControlPoint.add(onStep)
    }

    override fun doFinish() {
        horse.onControlPoint.remove(onStep)
    }
}
