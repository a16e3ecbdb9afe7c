/*
 * Change flags set on a landscape context and read by its listeners to decide what to redo. all
 * stands in for every flag, so affectsParallax() is true when either all or parallax is set.
 */
package landscape

/**
 * What changed in a landscape context since its last change event; all means everything.
 */
class LandscapeContextDelta {
    @JvmField
    var all = false
    @JvmField
    var weather = false
    @JvmField
    var light = false
    @JvmField
    var climate = false
    @JvmField
    var seasonChanged = false
    @JvmField
    var windChanged = false
    @JvmField
    var speedChanged = false
    @JvmField
    var manualLightChange = false
    @JvmField
    var dayPart = false
    @JvmField
    var environment = false
    @JvmField
    var visibilityChanged = false
    @JvmField
    var parallax = false
    /**
     * May stay null; its own all, current and forecast flags split a weather change further.
     */
    @JvmField
    var weatherDelta: WeatherDelta? = null

    fun affectsParallax(): Boolean = all || parallax

    /**
     * Which part of the weather changed: the current observation, the forecast, or both.
     */
    class WeatherDelta {
        @JvmField
        var all = false
        @JvmField
        var current = false
        @JvmField
        var forecast = false
    }
}
