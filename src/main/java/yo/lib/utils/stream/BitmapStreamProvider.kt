/*
 * A fun interface, so a lambda can supply it; opening the stream may throw IOException.
 */
package yo.lib.utils.stream

import java.io.IOException
import java.io.InputStream

/**
 * Opens a new stream of an image file each time it is asked.
 */
fun interface BitmapStreamProvider {
    @Throws(IOException::class)
    fun openStream(): InputStream
}
