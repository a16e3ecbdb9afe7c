/*
 * Any value other than RIGHT, unknown ones included, gives 1, the same as LEFT.
 */
package util

object Directions {
    const val LEFT = 1
    const val RIGHT = 2

    /**
     * 1 for LEFT, -1 for RIGHT.
     */
    @JvmStatic
    fun sign(direction: Int): Int = if (direction == RIGHT) -1 else 1
}
