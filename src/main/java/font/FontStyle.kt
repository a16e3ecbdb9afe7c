package font

/**
 * A font family at a size in pixels; equal styles share one font.
 */
data class FontStyle(val family: String, val size: Int)
