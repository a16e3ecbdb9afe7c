/*
 * Only subclasses can set resultFile, so it stays null until they do.
 */
package rs.lib.file

import rs.lib.mp.task.Task
import java.io.File

/**
 * A task whose result is a file on disk.
 */
open class FileTask : Task() {
    var resultFile: File? = null
        protected set
}
