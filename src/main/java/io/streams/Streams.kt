/*
 * Stream helpers in which copyTo pumps bytes through one reusable buffer until read returns -1,
 * and readBytes gathers a whole stream in memory through copyTo. Neither helper closes a stream.
 */
package io.streams

@Throws(java.io.IOException::class)
fun java.io.InputStream.copyTo(out: java.io.OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var bytesCopied: Long = 0
    val buffer = ByteArray(bufferSize)
    var bytes = read(buffer)
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
    }
    return bytesCopied
}


@Throws(java.io.IOException::class)
fun java.io.InputStream.readBytes(): ByteArray {
    // available() only sizes the first buffer; ByteArrayOutputStream grows past it as data
    // arrives.
    val buffer = java.io.ByteArrayOutputStream(maxOf(DEFAULT_BUFFER_SIZE, this.available()))
    copyTo(buffer)
    return buffer.toByteArray()
}
