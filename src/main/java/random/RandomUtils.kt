package random

import core.FloatInterval
import range.FloatRange
import java.util.Random

object RandomUtils {
    private val random = Random()

    /**
     * From min to max, both included.
     */
    @JvmStatic
    fun randomInt(min: Int, max: Int): Int = min + random.nextInt(max - min + 1)

    @JvmStatic
    fun nextInt(min: Int, max: Int): Int = randomInt(min, max)

    @JvmStatic
    fun randomFloat(min: Float, max: Float): Float = min + (max - min) * random.nextFloat()

    @JvmStatic
    fun nextFloat(min: Float, max: Float): Float = randomFloat(min, max)

    @JvmStatic
    fun randomFloat(interval: FloatInterval): Float = randomFloat(interval.start, interval.end)

    @JvmStatic
    fun randomFromRange(range: FloatRange): Float = randomFloat(range.min, range.max)

    @JvmStatic
    fun randomLongFromRange(range: FloatRange): Long = randomFromRange(range).toLong()

    @JvmStatic
    fun <T> pick(items: Array<T>): T = items[random.nextInt(items.size)]

    /**
     * From 0 to max, the same for the same seed.
     */
    @JvmStatic
    fun seededFloat(seed: Long, max: Float): Float = Random(seed).nextFloat() * max
}
