/*
 * setBounds moves and resizes the game in one call, setting the position first.
 */
package app.game

import rs.lib.mp.gl.display.GlSizedObject

/**
 * A game played over the landscape screen; the screen gives it its whole area.
 */
open class Game : GlSizedObject() {
    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        setX(x)
        setY(y)
        setSize(width, height)
    }
}
