package td;

import app.time.DateFormatter;
import app.time.TimeFormats;
import locale.Localizer;
import weather.MomentWeather;

/**
 * The weather in words.
 */
public class WeatherFormatter {
    /**
     * The sky and the precipitation, for example "Partly cloudy, light rain".
     */
    public static String formatDescription(MomentWeather w) {
        MomentWeather.Sky sky = w.weather;
        String clouds = sky.clouds.getValue();
        String text = clouds == null ? "" : Localizer.get(cloudsText(clouds));
        MomentWeather.Precipitation p = sky.precipitation;
        String mode = p.mode.getValue();
        if (mode != null && !"no".equals(mode)) {
            String intensity = p.intensity.getValue();
            String s = (intensity == null || "regular".equals(intensity) ? "" : intensity + " ") + mode;
            text = text.isEmpty() ? Localizer.get(s) : text + ", " + Localizer.get(s).toLowerCase();
        }
        return text;
    }

    private static String cloudsText(String clouds) {
        switch (clouds) {
            case "partlyCloudy":
                return "Partly cloudy";
            case "mostlyCloudy":
                return "Mostly cloudy";
            default:
                return Character.toUpperCase(clouds.charAt(0)) + clouds.substring(1);
        }
    }

    /**
     * The description, with "Forecast" before it for a forecast shown at a live moment.
     */
    public static String formatNote(MomentWeather w, boolean isLive) {
        String description = formatDescription(w);
        return isLive && w.isForecast() ? Localizer.get("Forecast") + ": " + description : description;
    }

    /**
     * A time as the device's clock shows it.
     */
    public static String formatTime(long time) {
        return TimeFormats.current().formatTime(DateFormatter.toLocalTime(time), false, true);
    }
}
