/*
 * Base for GL data buffers; by default dispose only resets the buffer's position and limit.
 */
package gl.buffers

import java.nio.Buffer

/**
 * A native-order direct buffer handed to GL.
 */
abstract class DataBuffer {
    abstract val buffer: Buffer

    open fun dispose() {
        buffer.clear()
    }
}
