/*
 * Plays a head track once and finishes at the first control point. That comes one full loop after
 * start, because selecting the track rewinds it. Any direction other than 3 lowers the head.
 */
package yo.lib.gl.animals.horse.script

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.animals.horse.Horse

/**
 * The horse raises (direction 3) or lowers (direction 4) its head.
 */
class HorseHeadScript(horse: Horse) : HorseScript(horse) {
    var direction = 3
    private val onDone = EventListener<Event?> { finish() }

    override fun doStart() {
        horse.trackStack.selectTrackByName(if (direction == 3) "head_up_left" else "head_down_left")
        horse.onControlPoint.add(onDone)
    }

    override fun doFinish() {
        horse.onControlPoint.remove(onDone)
    }
}
