/*
 * Finds a child of the kept node by name with a linear scan. It returns the first match, or null
 * when no child has that name.
 */
package fb

/**
 * Keeps the fb node a display object was built from, so its children can be built later by name.
 */
class FbDobHolder(val fbDob: FbDob) {
    fun findChild(name: String): FbDob? {
        for (i in 0 until fbDob.childCount) {
            val child = fbDob.getChild(i)
            if (child.name == name) return child
        }
        return null
    }
}
