/*
 * Writes an integer in plain decimal without grouping, so -1200 gives "-1200".
 */
package format

object NumberFormatter {
    @JvmStatic
    fun format(value: Int): String = value.toString()
}
