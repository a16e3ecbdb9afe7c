/*
 * A Signal subclass, open for extension, that adds no behaviour.
 */
package events

import rs.lib.mp.event.Signal

open class EventSignal<T> : Signal<T>()
