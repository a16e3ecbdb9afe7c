/*
 * Event carrying horizontal and vertical scale factors, the pointer event they came from, and a
 * touch count.
 */
package rs.lib.mp.pixi

import rs.lib.mp.event.Event

class ScaleChangeEvent(val sourceEvent: PixiEvent, val scaleX: Float, scale: Float, scaleY: Float, val touchCount: Int) : Event("RsScaleChangeEvent") {

  val scaleY: Float = scaleY
}
