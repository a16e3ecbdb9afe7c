/*
 * Turns a BufferedReader into a lazy sequence of lines. hasNext reads one line ahead into
 * nextValue and next hands that line out, so repeated hasNext calls read no extra lines. Once
 * readLine returns null, the iterator stays finished and never closes the reader.
 */
package io.streams

internal class LineSequence(private val reader: java.io.BufferedReader) : Sequence<String> {
    override fun iterator(): Iterator<String> = object : Iterator<String> {
        private var nextValue: String? = null
        private var done = false

        override fun next(): String {
            if (!hasNext()) {
                throw NoSuchElementException()
            }
            val answer = nextValue
            nextValue = null
            return answer!!
        }

        override fun hasNext(): Boolean {
            if (nextValue == null && !done) {
                nextValue = reader.readLine()
                if (nextValue == null) done = true
            }
            return nextValue != null
        }
    }
}
