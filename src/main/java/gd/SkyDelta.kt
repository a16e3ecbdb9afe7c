package gd

/**
 * What changed in the sky: its look, or whether the sun or the moon can be seen. extra carries
 * what a change is about when it is not the whole sky.
 */
class SkyDelta(@JvmField val changed: Boolean, @JvmField val visibilityChanged: Boolean = false, @JvmField val extra: Any? = null)
