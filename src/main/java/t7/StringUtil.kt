/*
 * Null-safe string equality: two nulls are equal, and a null is never equal to a string.
 */
package t7

object StringUtil {
    @JvmStatic
    fun equals(a: String?, b: String?): Boolean = a == b
}
