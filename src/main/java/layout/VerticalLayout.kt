/*
 * A Layout fixed to vertical, where the align sets each child's horizontal place.
 */
package layout

class VerticalLayout : Layout() {
    init {
        setOrientation(VERTICAL)
    }

    fun setHorizontalAlign(value: Int) {
        align = value
    }
}
