/*
 * Callers close the returned stream, as AndroidTextureLoader does with try-with-resources.
 */
package resource

import java.io.InputStream

/**
 * Where a resource's bytes are read from.
 */
interface ResourceLocator {
    fun openStream(): InputStream
}
