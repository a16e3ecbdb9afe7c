/*
 * Hands back an unstarted task; the file at locator is read only when the task's doStart runs.
 */
package fb

import resource.ResourceLocator

object FbDobLoader {
    fun load(locator: ResourceLocator, typeName: String): FbDobTask = FbDobTask(locator, typeName)
}
