/*
 * A scheme is a letter followed by letters, digits, "+", "." or "-", ending in a colon. So "C:\\x"
 * also matches, while "/sdcard/x" does not.
 */
package uri

object UriUtils {
    private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")

    /**
     * True for strings that start with a scheme, like "content://..." or "file:...".
     */
    @JvmStatic
    fun isUri(s: String): Boolean = SCHEME.containsMatchIn(s)
}
