/*
 * Seeds java.util.Random with the float's raw bits, so 0.0f and -0.0f give different sequences.
 */
package app.random

import java.util.Random

/**
 * The same seed gives the same sequence.
 */
class SeededRandom(seed: Float) {
    private val random = Random(seed.toRawBits().toLong())

    fun nextFloat(): Float = random.nextFloat()
}
