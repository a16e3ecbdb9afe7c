/*
 * Bolt carries a bolt's uin and position. ThunderboltEvent wraps one Bolt with a type;
 * ThunderModel uses "flash" and "finish".
 */
package thunder

import rs.lib.mp.event.Event

/**
 * A lightning bolt: uin names it, position is where it strikes across the sky, -1 left to 1 right.
 */
class Bolt(val uin: String, val position: Float) {
    override fun toString(): String = "Bolt(uin=$uin, position=$position)"
}

class ThunderboltEvent(type: String, val bolt: Bolt) : Event(type)
