/*
 * Event that carries the GlActor it concerns, besides its type.
 */
package rs.lib.gl.actor

import rs.lib.mp.event.Event

class Actor2dEvent(type: String, val actor: GlActor) : Event(type)
