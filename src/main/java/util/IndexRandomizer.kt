/*
 * Draws from the indices that are not in a bounded history, then appends the result and drops the
 * oldest entry once the history exceeds its cap.
 */
package util

import random.RandomUtils

/**
 * Random indices below size that avoid the last historySize results.
 */
class IndexRandomizer(private val size: Int, historySize: Int) {
    private val history = ArrayDeque<Int>()
    /**
     * The cap is at most size - 1 so that at least one index stays free. For example, with size 3
     * and history 2, after 0 and 2 only 1 is left. With size 1 the history stays empty and next
     * always returns 0.
     */
    private val historySize = historySize.coerceAtMost(size - 1)

    fun next(): Int {
        val free = (0 until size).filter { it !in history }
        val result = free[RandomUtils.randomInt(0, free.size - 1)]
        history.addLast(result)
        if (history.size > historySize) history.removeFirst()
        return result
    }
}
