/*
 * Gives the same text as String.valueOf for a boolean.
 */
package app.format

object BooleanFormatter {
    @JvmStatic
    fun format(value: Boolean): String = if (value) "true" else "false"
}
