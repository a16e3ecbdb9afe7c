/*
 * Event carrying scroll deltas, the pointer event they came from, and a second pointer event.
 */
package rs.lib.mp.pixi

import rs.lib.mp.event.Event

class ScrollEvent(val sourceEvent: PixiEvent, e1: PixiEvent, e2: PixiEvent, val deltaX: Float, val deltaY: Float) : Event("RsScrollEvent") {

  val secondEvent: PixiEvent = e2
}
