/*
 * Behaves exactly as FloatTween; only its type and its factory differ.
 */
package app.animation

/**
 * A tween of a value property of the target, such as its alpha.
 */
class ValueTween(target: Any, accessor: PropertyAccessor<*, Float>) : FloatTween(target, accessor) {
    companion object {
        @JvmStatic
        fun of(target: Any, accessor: PropertyAccessor<*, Float>): ValueTween = ValueTween(target, accessor)
    }
}
