/*
 * Reads the start value from the target's property through the accessor, and writes each step back
 * to it.
 */
package app.animation

import animation.Tween

/**
 * A tween of a float property of the target.
 */
open class FloatTween(private val target: Any, accessor: PropertyAccessor<*, Float>) : Tween() {
    /**
     * Drops the object type so any target compiles; a target of the wrong class fails only when
     * the accessor runs.
     */
    @Suppress("UNCHECKED_CAST")
    private val accessor = accessor as PropertyAccessor<Any, Float>

    override fun readValue(): Float = accessor[target]

    override fun writeValue(value: Float) {
        accessor[target] = value
    }

    companion object {
        @JvmStatic
        fun of(target: Any, accessor: PropertyAccessor<*, Float>): FloatTween = FloatTween(target, accessor)
    }
}
