/*
 * Takes the pressed state that a control passes to its skin.
 */
package rs.lib.gl.ui

/**
 * A skin that shows its control's pressed state.
 */
interface Pressable {
    fun setPressed(value: Boolean)
}
