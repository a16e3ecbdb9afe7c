/*
 * Base class for pointer events: it keeps the event's position and the flags that mark it as
 * handled, stopped or bubbling. Subclasses report each pointer by index. The type code sorts the
 * event as a press, release or move.
 */
package rs.lib.mp.pixi

import rs.lib.mp.event.Event

abstract class PixiEvent(val type: Int, x: Float, y: Float, timestamp: Long) : Event("RsEvent") {

  val x: Float
  val y: Float

  lateinit var nativeEvent: Any

  @JvmField
  var target: DisplayObject? = null

  var isHandled = false
    set(value) { field = value }

  /**
   * Alias of isHandled. Both properties would get the JVM setter setHandled, so this setter is
   * renamed to assignHandled.
   */
  var handled: Boolean
    get() = isHandled
    @JvmName("assignHandled")
    set(value) { isHandled = value }

  var isStopped = false
    set(value) { field = value }

  @JvmField
  var bubbles: Boolean = false

  abstract val pointerCount: Int

  abstract val actionIndex: Int

  abstract fun getPointerId(index: Int): Int

  abstract fun getPointerX(index: Int): Float

  abstract fun getPointerY(index: Int): Float

  abstract fun getIntValue(index: Int): Int

  fun isPressType() = type == ACTION_TOUCH_PRESS || type == ACTION_TOUCH_POINT_DOWN

  /**
   * A cancelled touch counts as a release.
   */
  fun isRelease() = type == ACTION_TOUCH_RELEASE || type == ACTION_TOUCH_CANCEL || type == ACTION_TOUCH_POINT_UP

  fun isMove() = type == ACTION_TOUCH_MOVE

  val isHandledOrStopped get() = isHandled || isStopped

  init {
    this.x = x
    this.y = y
  }

  fun handleRenderEvent(event: Point) {

  }

  companion object {

    const val ACTION_TOUCH_PRESS = 0

    const val ACTION_TOUCH_RELEASE = 1

    const val ACTION_TOUCH_MOVE = 2

    const val ACTION_TOUCH_CANCEL = 3

    const val ACTION_TOUCH_POINT_DOWN = 5

    const val ACTION_TOUCH_POINT_UP = 6
  }
}
