/*
 * Turns a MomentWeather's cloud value into a 0..1 cloudiness and keeps the last one in a global
 * that the sky effects read.
 */
package meteo

import weather.MomentWeather

/**
 * The weather the landscape shows now, as the sky's effects read it.
 */
object WeatherState {
    /**
     * From 0 (clear) to 1 (overcast).
     */
    var cloudiness = 0f

    fun update(weather: MomentWeather) {
        cloudiness = cloudinessOf(weather)
    }

    /**
     * Any cloud value not listed here gives 0, the same as a clear sky.
     */
    @JvmStatic
    fun cloudinessOf(weather: MomentWeather): Float = when (weather.weather.clouds.getValue()) {
        "fair" -> 0.2f
        "partlyCloudy" -> 0.5f
        "mostlyCloudy" -> 0.75f
        "overcast" -> 1f
        else -> 0f
    }
}
