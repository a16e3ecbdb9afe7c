/*
 * An Event that carries only its type name, with no payload of its own.
 */
package rs.lib.mp.event

class ContextEvent(type: String) : Event(type)
