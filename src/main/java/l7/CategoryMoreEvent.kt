/*
 * Wraps the Bundle of a category request; extra() reads one value from it, and Bundle gives null
 * for a missing key.
 */
package l7

import android.os.Bundle

/**
 * A request to show all landscapes of one category; its args hold the category under
 * "categoryItem".
 */
class CategoryMoreEvent(private val args: Bundle) {
    fun args(): Bundle = args

    fun extra(key: String): Any? = args.get(key)
}
