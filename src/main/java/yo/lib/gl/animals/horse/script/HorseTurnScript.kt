/*
 * Plays the turn track once, then at the first control point, a full loop after start, flips the
 * horse's direction between 1 and 2 and finishes. Any direction other than 1 becomes 1.
 */
package yo.lib.gl.animals.horse.script

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.animals.horse.Horse

/**
 * The horse turns round: it plays the turn track once and then faces the other way.
 */
class HorseTurnScript(horse: Horse) : HorseScript(horse) {
    private val onTurned = EventListener<Event?> {
        horse.direction = if (horse.direction == 1) 2 else 1
        finish()
    }

    override fun doStart() {
        horse.trackStack.selectTrackByName("turn_left")
        horse.onControlPoint.add(onTurned)
    }

    override fun doFinish() {
        horse.onControlPoint.remove(onTurned)
    }
}
