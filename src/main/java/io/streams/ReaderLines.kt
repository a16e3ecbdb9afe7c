/*
 * Line-reading helpers: forEachLine closes the reader when it finishes, and lineSequence can be
 * iterated only once.
 */
package io.streams

fun java.io.Reader.forEachLine(action: (String) -> Unit): Unit = buffered().use { it.lineSequence().forEach(action) }


fun java.io.BufferedReader.lineSequence(): Sequence<String> = LineSequence(this).constrainOnce()
