/*
 * Checks callable from Java. equal and isEqual compare with Kotlin's ==, which is equals with null
 * handling. check throws IllegalStateException, require and checkArgument throw
 * IllegalArgumentException, and checkNotNull and requireNonNull throw NullPointerException with
 * the given message, otherwise returning the value.
 */
package util

object ObjectUtils {
    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun isEqual(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun check(condition: Boolean, message: String) {
        if (!condition) throw IllegalStateException(message)
    }

    @JvmStatic
    fun require(condition: Boolean, message: String) {
        if (!condition) throw IllegalArgumentException(message)
    }

    @JvmStatic
    fun checkArgument(condition: Boolean, message: String) = require(condition, message)

    @JvmStatic
    fun <T> checkNotNull(value: T?, message: String): T = value ?: throw NullPointerException(message)

    @JvmStatic
    fun <T> requireNonNull(value: T?, message: String): T = checkNotNull(value, message)
}
