/*
 * Gives glow size by mode index, growing from 1 to 1.6 as cloud rises.
 */
package gd

/**
 * Glow size by glow mode, see [GlowScaleTable].
 */
object GlowSizeTable {
    @JvmField
    val table = listOf(1f, 1.3f, 1.6f)
}
