/*
 * A Signal under another name; it adds nothing of its own.
 */
package rs.lib.mp.event

open class EventDispatcher<T> : Signal<T>()
