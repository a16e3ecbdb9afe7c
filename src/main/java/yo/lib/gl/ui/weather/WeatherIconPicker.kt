/*
 * Maps a moment's weather to a frame index in two steps: pickWeatherId turns the sky into a name,
 * and convertForDayTime looks that name up in the frame list, switching to a night frame below the
 * horizon where one exists; pickForDayTime chains the two.
 */
package yo.lib.gl.ui.weather

import weather.MomentWeather

/**
 * Picks the weather icon of a moment's weather: a frame index of WeatherIcon.
 */
class WeatherIconPicker {
    /**
     * The icon's name: thunderstorm, the precipitation with its intensity, else the clouds.
     */
    fun pickWeatherId(weather: MomentWeather): String {
        val sky = weather.weather
        // Unavailable weather returns before the sky is read.
        if (!weather.available) return "unsupported"
        // Any thunderstorm value other than null and "no" wins over precipitation and clouds.
        if (sky.thunderstorm.getValue() != null && sky.thunderstorm.getValue() != "no") return "thunderstorm"
        val precipitation = sky.precipitation
        val kind = when {
            precipitation.isSnowing -> "Snow"
            // Snow is checked first, so snow mixed with rain counts as snow, and sleet is shown as
            // rain.
            precipitation.isRaining || precipitation.isSleeting -> "Rain"
            else -> null
        }
        if (kind != null) {
            // Intensity gives e.g. lightRain or heavySnow; any other intensity gives plain rain or
            // snow.
            return when (precipitation.intensity.getValue()) {
                "light" -> "light$kind"
                "heavy" -> "heavy$kind"
                else -> kind.lowercase()
            }
        }
        // Cloud values other than overcast pass through unchanged; a name with no frame becomes
        // unsupported in convertForDayTime.
        return when (val clouds = sky.clouds.getValue()) {
            null -> "unsupported"
            "overcast" -> "cloudy"
            else -> clouds
        }
    }

    /**
     * The frame of the icon; clear to mostly cloudy have their own frames at night.
     */
    fun convertForDayTime(code: String, belowHorizon: Boolean): Int {
        // Only the four day-only names get a night frame; e.g. fair below the horizon gives
        // fair_night at index 5, while cloudy stays at 8.
        val night = if (belowHorizon && code in DAY_ONLY) names.indexOf(code + "_night") else -1
        if (night != -1) return night
        val i = names.indexOf(code)
        return if (i == -1) names.indexOf("unsupported") else i
    }

    fun pickForDayTime(weather: MomentWeather, isDay: Boolean): Int = convertForDayTime(pickWeatherId(weather), !isDay)

    fun dispose() {
    }

    companion object {
        private val DAY_ONLY = setOf("clear", "fair", "partlyCloudy", "mostlyCloudy")

        /**
         * The names of WeatherIcon's frames, in their order.
         */
        private val names = listOf(
            "clear", "fair", "partlyCloudy", "mostlyCloudy", "clear_night", "fair_night", "partlyCloudy_night",
            "mostlyCloudy_night", "cloudy", "lightRain", "rain", "heavyRain", "lightSnow", "snow", "heavySnow",
            "thunderstorm", "unsupported", "dust", "fog", "haze", "smoke", "thickMist", "precipitationCloud",
            "thunderCloud", "lock", "bounds"
        )
    }
}
