package app.device

import app.platform.AppContext
import java.io.InputStream
import resource.ResourceLocator

/**
 * A file under the app's assets, named by its path there, which may start with "assets://".
 */
class ResourcePath(val path: String) : ResourceLocator {
    override fun openStream(): InputStream = AppContext.getContext().assets.open(path.removePrefix("assets://"))

    override fun toString(): String = path
}
