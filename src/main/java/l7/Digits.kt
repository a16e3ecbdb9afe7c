/*
 * Zero-pads numbers to two characters; 123 and -3 come back unchanged.
 */
package l7

object Digits {
    /**
     * Two digits at least, 3 gives "03".
     */
    @JvmStatic
    fun format(value: Int): String = value.toString().padStart(2, '0')
}
