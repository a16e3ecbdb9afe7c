/*
 * Wraps a direct, native-order float buffer that callers refill from index zero out of a float
 * array.
 */
package gl.buffers

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class FloatDataBuffer(size: Int) : DataBuffer() {
    /**
     * The size is in bytes, so 400 bytes hold 100 floats.
     */
    override val buffer: FloatBuffer = ByteBuffer
        .allocateDirect(size)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()

    fun putValues(values: FloatArray, offset: Int, length: Int) {
        (buffer as Buffer).position(0)
        buffer.put(values, offset, length)
    }
}
