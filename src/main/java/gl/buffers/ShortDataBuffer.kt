/*
 * Holds index data in a direct native-order short buffer sized in bytes (200 bytes hold 100
 * shorts); putValues writes at the current position without rewinding.
 */
package gl.buffers

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer

class ShortDataBuffer(size: Int) : DataBuffer() {
    override val buffer: ShortBuffer = ByteBuffer
        .allocateDirect(size)
        .order(ByteOrder.nativeOrder())
        .asShortBuffer()

    fun putValues(values: ShortArray) {
        buffer.put(values)
    }
}
