package app.device

import app.platform.AppContext
import java.io.InputStream
import resource.ResourceLocator

/**
 * A file under the app's assets.
 */
class ResourcePath(val path: String) : ResourceLocator {
    override fun openStream(): InputStream = AppContext.getContext().assets.open(path)

    override fun toString(): String = path
}
