/*
 * Static helpers that turn a MomentWeather into display strings. Values are localised through
 * Localizer and units come from UnitFormatter. A missing value shows as "?", "" or null depending
 * on the method.
 */
package td;

import app.time.DateFormatter;
import app.time.TimeFormats;
import app.weather.data.FloatEntity;
import k7.UnitFormatter;
import k7.UnitNames;
import locale.Localizer;
import weather.WeatherText;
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
        // No cloud value gives an empty start, so the precipitation alone becomes the text.
        String text = clouds == null ? "" : Localizer.get(cloudsText(clouds));
        MomentWeather.Precipitation p = sky.precipitation;
        String mode = p.mode.getValue();
        if (mode != null && !"no".equals(mode)) {
            String intensity = p.intensity.getValue();
            // Regular or unknown intensity gives just the mode, such as "rain"; otherwise it is
            // prefixed, as in "light rain".
            String s = (intensity == null || "regular".equals(intensity) ? "" : intensity + " ") + mode;
            // The precipitation is lower-cased only when it follows a cloud text; on its own it
            // keeps the localised capitalisation.
            text = text.isEmpty() ? Localizer.get(s) : text + ", " + Localizer.get(s).toLowerCase();
        }
        return text;
    }

    private static String cloudsText(String clouds) {
        // Only the two camel-case values need spelled-out text; others just get a capital first
        // letter, so "overcast" becomes "Overcast".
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
        // The prefix appears only when the moment is live and the weather is a forecast; otherwise
        // the description is returned unchanged.
        return isLive && w.isForecast() ? Localizer.get("Forecast") + ": " + description : description;
    }

    /**
     * A time as the device's clock shows it.
     */
    public static String formatTime(long time) {
        return TimeFormats.current().formatTime(DateFormatter.toLocalTime(time), false, true);
    }
    /**
     * Eight 45° sectors clockwise from north; formatDirection indexes them by rounding.
     */
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /**
     * The temperature in the user's units, for example "+25°" with the sign; "?" when not given.
     */
    public static String formatTemperature(MomentWeather w, boolean withUnit, boolean withSign) {
        return formatDegrees(w.temperature, withUnit, withSign);
    }

    private static String formatDegrees(FloatEntity e, boolean withUnit, boolean withSign) {
        // A missing value gives "?" with no sign and no unit.
        if (!e.isProvided()) {
            return "?";
        }
        String s = UnitFormatter.format("temperature", e.getValue(), false);
        // A "+" is added only when asked for and the formatted text neither starts with "-" nor is
        // exactly "0": "25" becomes "+25", while "-3" and "0" stay as they are.
        String sign = withSign && !s.startsWith("-") && !s.equals("0") ? "+" : "";
        // With withUnit, the unit system's temperature name replaces the plain degree sign.
        return sign + s + (withUnit ? UnitNames.getName(UnitFormatter.getUnitSystem().getUnit("temperature")) : "°");
    }

    public static String formatWindSpeed(MomentWeather w) {
        return w.wind.speed.isProvided() ? UnitFormatter.format("wind_speed", w.wind.speed.getValue(), true) : "?";
    }

    /**
     * Where the wind blows from, such as "NW"; "" when not given.
     */
    public static String formatWindDirection(MomentWeather w) {
        // A variable wind reports "Variable" even when a direction value is also provided.
        if (w.wind.direction.variable) {
            return Localizer.get("Variable");
        }
        return w.wind.direction.isProvided() ? formatDirection(w.wind.direction.getValue(), true, false) : "";
    }

    /**
     * A compass direction of degrees from north; the long form names it, such as "North-west".
     */
    public static String formatDirection(float degrees, boolean shortForm, boolean withDegrees) {
        // Degrees are first brought into 0 to 360: -45 becomes 315, then 7 and "NW"; 350 gives
        // 7.78, which rounds to 8, and 8 modulo 8 wraps to 0, "N".
        String name = DIRECTIONS[Math.round(((degrees % 360 + 360) % 360) / 45) % 8];
        if (!shortForm) {
            name = Localizer.get(name);
        }
        // The degree figure is the input rounded, not normalised, so -45 shows as "NW -45°".
        return withDegrees ? name + " " + Math.round(degrees) + "°" : name;
    }

    public static String formatPressure(MomentWeather w) {
        return w.pressure.isProvided() ? UnitFormatter.format("pressure", w.pressure.getValue(), true) : "?";
    }

    /**
     * For example "Feels like +23°"; null when not given.
     */
    public static String formatFeelsLike(MomentWeather w) {
        return w.feelsLike.isProvided() ? Localizer.get("Feels like") + " " + formatDegrees(w.feelsLike, false, true) : null;
    }

    public static String formatHumidity(MomentWeather w) {
        // Humidity is rounded to a whole percent: 64.6 gives "65%"; a missing value gives "?"
        // after the label.
        return Localizer.get("Humidity") + " " + (w.humidity.isProvided() ? Math.round(w.humidity.getValue()) + "%" : "?");
    }

    public static String formatDewPoint(MomentWeather w) {
        return Localizer.get("Dew point") + " " + formatDegrees(w.dewPoint, false, true);
    }

    /**
     * When the weather was updated; "" for a moment that is not live.
     */
    public static String formatUpdateTime(MomentWeather w, boolean isLive) {
        // Uses the current time as the reference for the update time.
        return isLive ? WeatherText.formatUpdateTime(w, DateFormatter.now()) : "";
    }
}
