/*
 * Holds the arrow's side as a plain int, and setDirection stores any value unchecked.
 */
package app.render

/**
 * The direction of the screen's arrow, one of the four sides counted clockwise from the top (0).
 */
class DirectionArrow {
    var direction = 0
        private set

    fun setDirection(value: Int) {
        direction = value
    }
}
