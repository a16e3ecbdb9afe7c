/*
 * Subclasses implement get and set; FloatTween reaches them through the indexing operators.
 */
package app.animation

/**
 * Reads and writes one named property of an object.
 */
abstract class PropertyAccessor<T, V>(val name: String) {
    abstract operator fun get(ob: T): V

    abstract operator fun set(ob: T, value: V)
}
