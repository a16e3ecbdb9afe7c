/*
 * Checks the Kotlin standard-library stream helpers: line reading over both "\n" and "\r\n"
 * breaks, a line sequence that can be iterated only once, and byte copying with a small buffer.
 */
package io.streams

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.StringReader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class StreamsTest {
    @Test
    fun readsEachLineOnce() {
        val lines = ArrayList<String>()
        // "\r\n" counts as one break, and the last line is read even without a trailing newline.
        StringReader("a\nb\r\nc").forEachLine { lines.add(it) }
        assertEquals(listOf("a", "b", "c"), lines)

        val sequence = StringReader("x\ny").buffered().lineSequence()
        assertEquals(listOf("x", "y"), sequence.toList())
        try {
            // A second pass over the sequence throws IllegalStateException. The empty catch
            // accepts that, while reaching the next line fails the test.
            sequence.toList()
            throw AssertionError("a second iteration must fail")
        } catch (e: IllegalStateException) {
        }
    }

    @Test
    fun copiesAllBytes() {
        val data = ByteArray(20000) { it.toByte() }
        val out = ByteArrayOutputStream()
        // 20,000 bytes through a 1,024-byte buffer takes 20 reads. copyTo returns the total as a
        // Long.
        assertEquals(20000L, ByteArrayInputStream(data).copyTo(out, 1024))
        assertArrayEquals(data, out.toByteArray())
        assertArrayEquals(data, ByteArrayInputStream(data).readBytes())
    }
}
