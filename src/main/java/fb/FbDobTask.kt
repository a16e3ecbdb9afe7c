/*
 * Loads a FlatBuffers file as a task. doStart reads the whole stream and picks the root reader by
 * typeName, then finishes with done. A read failure or an unknown type ends it with errorFinish
 * instead, and result is left null.
 */
package fb

import java.nio.ByteBuffer
import resource.ResourceLocator
import rs.lib.mp.RsError
import rs.lib.mp.task.Task

/**
 * Reads a .bin file and gives its root table: an FbDob for "FbDisplayObject", an FbTextureAtlas for
 * "FbTextureAtlas".
 */
class FbDobTask(private val locator: ResourceLocator, private val typeName: String) : Task() {
    var result: Any? = null
        private set

    init {
        name = "FbDobTask, $locator"
    }

    override fun doStart() {
        val bytes = try {
            // use closes the stream even when reading throws.
            locator.openStream().use { it.readBytes() }
        } catch (e: Exception) {
            errorFinish(RsError("loadError", "Can't read $locator, $e"))
            return
        }
        val bb = ByteBuffer.wrap(bytes)
        result = when (typeName) {
            "FbDisplayObject" -> FbDob.getRootAsFbDob(bb)
            "FbTextureAtlas" -> FbTextureAtlas.getRootAsFbTextureAtlas(bb)
            else -> {
                errorFinish(RsError("typeError", "Unknown type $typeName"))
                return
            }
        }
        done()
    }
}
