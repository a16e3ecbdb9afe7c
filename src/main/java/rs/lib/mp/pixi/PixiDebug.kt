/*
 * Holds one global debug flag, reachable either as the field enabled or as the property debug.
 */
package rs.lib.mp.pixi

object PixiDebug {
    @JvmField
    var enabled = false

    var debug: Boolean
        get() = enabled
        set(value) {
            enabled = value
        }
}
