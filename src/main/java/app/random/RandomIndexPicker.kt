/*
 * Walks a shuffled list of 0 until size by position, using count modulo size, and reshuffles it
 * whenever the count reaches a multiple of uniqueCount or of cycle.
 */
package app.random

/**
 * Indices below size in a seeded order: each run of uniqueCount picks repeats no index, and the
 * order is reshuffled every cycle picks.
 */
class RandomIndexPicker(private val size: Int, private val uniqueCount: Int, private val cycle: Int, seed: Float) {
    private val random = SeededRandom(seed)
    private var order = shuffled()
    private var count = 0

    private fun shuffled(): List<Int> = (0 until size).sortedBy { random.nextFloat() }

    fun next(): Int {
        // coerceAtLeast(1) keeps zero or negative settings from dividing by zero; with uniqueCount
        // 3 and cycle 10, reshuffles happen at counts 3, 6, 9, 10 and 12.
        if (count > 0 && (count % uniqueCount.coerceAtLeast(1) == 0 || count % cycle.coerceAtLeast(1) == 0)) {
            order = shuffled()
        }
        return order[count++ % size]
    }
}
