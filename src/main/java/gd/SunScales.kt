/*
 * Maps 0 to 8 octas onto scales from 1 down to 0.2. The keys are Floats, so 4f gives 0.6.
 */
package gd

/**
 * Crown scale of the sun by cloud cover in octas: the more cloud, the smaller the crown.
 */
object SunScales {
    @JvmField
    val table: Map<Float, Float> = (0..8).associate { it.toFloat() to 1f - it / 10f }
}
