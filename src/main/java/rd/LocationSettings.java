package rd;

import nd.LocationWeather;

/**
 * How a location's current weather and forecast are updated.
 */
public class LocationSettings {
    public final WeatherSettings weatherSettings;
    public final WeatherSettings forecastSettings;

    public LocationSettings(LocationWeather weather) {
        weatherSettings = new WeatherSettings(weather.current);
        forecastSettings = new WeatherSettings(weather.forecast);
    }
}
