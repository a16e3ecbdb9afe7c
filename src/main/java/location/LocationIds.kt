/*
 * Normalizes location ids by trimming blanks; resolve(" a ") gives "a" and never null.
 */
package location

object LocationIds {
    /**
     * The id without surrounding blanks; null for null.
     */
    @JvmStatic
    fun normalize(id: String?): String? = id?.trim()

    @JvmStatic
    fun resolve(id: String): String = normalize(id) ?: id
}
