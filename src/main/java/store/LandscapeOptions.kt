/*
 * Mutable flags with Java-style getters; by default animation, parallax and content are on and
 * alternative colours are off.
 */
package store

/**
 * How a host lets its landscapes play: animation, parallax, seasonal content, alternative colours.
 */
class LandscapeOptions {
    var animationDisabled = false
    var parallaxEnabled = true
    var contentEnabled = true
    var alternativeColors = false

    fun isAnimationDisabled(): Boolean = animationDisabled

    fun isParallaxEnabled(): Boolean = parallaxEnabled

    fun isContentEnabled(): Boolean = contentEnabled

    fun isAlternativeColors(): Boolean = alternativeColors
}
