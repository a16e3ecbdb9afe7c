/*
 * Gives glow strength by mode index, falling from 1 for a clear sky to 0.4 for cloud.
 */
package gd

/**
 * Glow strength by glow mode: 0 clear sky, 1 haze, 2 cloud.
 */
object GlowScaleTable {
    @JvmField
    val table = listOf(1f, 0.7f, 0.4f)
}
