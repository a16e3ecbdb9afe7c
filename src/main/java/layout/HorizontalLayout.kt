/*
 * A Layout fixed to horizontal, where the align sets each child's vertical place.
 */
package layout

class HorizontalLayout : Layout() {
    init {
        setOrientation(HORIZONTAL)
    }

    fun setVerticalAlign(value: Int) {
        align = value
    }
}
