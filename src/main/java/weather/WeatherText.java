/*
 * Turns a MomentWeather's values into short display strings: each formatter returns "?" for a
 * value not provided, else rounds to whole units and adds a unit. Temperature and water share
 * formatDegrees; the update time becomes a minutes-ago line.
 */
package weather;

import java.util.Locale;

import app.time.DateFormatter;
import app.weather.data.FloatEntity;
import locale.Localizer;

/**
 * The weather's values as the inspector writes them, in metric units; "?" for a value not given.
 */
public class WeatherText {
    public static String formatTemperature(MomentWeather w, boolean withUnit, boolean withSign) {
        return formatDegrees(w.temperature, withUnit, withSign);
    }

    public static String formatWater(MomentWeather w, FloatEntity water, boolean withUnit, boolean withSign) {
        return formatDegrees(water, withUnit, withSign);
    }

    /**
     * Rounds half up, so -2.5 gives -2. The plus sign goes only on values above zero, so 0 reads
     * "0°". Example: 21.6 with unit and sign gives "+22°C".
     */
    private static String formatDegrees(FloatEntity e, boolean withUnit, boolean withSign) {
        if (!e.isProvided()) {
            return "?";
        }
        int value = Math.round(e.getValue());
        return (withSign && value > 0 ? "+" : "") + value + "°" + (withUnit ? "C" : "");
    }

    public static String formatPressure(MomentWeather w) {
        if (!w.pressure.isProvided()) {
            return "?";
        }
        return Math.round(w.pressure.getValue()) + " " + Localizer.get("hPa");
    }

    public static String formatVisibility(MomentWeather w) {
        if (!w.visibility.isProvided()) {
            return "?";
        }
        // Metres become kilometres with no decimals, in Locale.US rather than the device locale:
        // 9600 reads "10 km".
        return String.format(Locale.US, "%.0f", w.visibility.getValue() / 1000) + " " + Localizer.get("km");
    }

    /**
     * For example "Updated 5 min ago"; "" while the update time is not known.
     */
    public static String formatUpdateTime(MomentWeather w, long now) {
        if (DateFormatter.isUnset(w.updateTime)) {
            return "";
        }
        // Both times are milliseconds and minutes are truncated, so 150000 ms reads 2; an update
        // time after now is clamped to 0.
        long minutes = Math.max(0, (now - w.updateTime) / 60000);
        return Localizer.format("Updated {0} min ago", minutes);
    }
}
