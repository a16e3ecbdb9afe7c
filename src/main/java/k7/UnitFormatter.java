/*
 * Formats metric weather values for the unit system, which is read from the "unit_system"
 * preference on each call. format builds a UnitSystem, converts the value and picks the unit id
 * for the kind. It then joins the rounded number with the unit's display name from UnitNames.
 */
package k7;

import java.util.Locale;

import prefs.AppPrefs;

/**
 * Writes weather values in the unit system the user chose: "metric" (the default) or "us". Values
 * come in metric units (degrees Celsius, m/s, hPa, metres).
 */
public class UnitFormatter {
    public static class Unit {
        public final String id;

        Unit(String id) {
            this.id = id;
        }
    }

    public static class UnitSystem {
        private final boolean metric;

        UnitSystem(boolean metric) {
            this.metric = metric;
        }

        public boolean isMetric() {
            return metric;
        }

        /**
         * Any kind not listed, distance included, falls through to the length unit.
         */
        public Unit getUnit(String kind) {
            switch (kind) {
                case "temperature":
                    return new Unit(metric ? "c" : "f");
                case "wind_speed":
                    return new Unit(metric ? "mps" : "mph");
                case "pressure":
                    return new Unit(metric ? "hpa" : "inhg");
                default:
                    return new Unit(metric ? "km" : "mi");
            }
        }

        /**
         * Example: 20 °C gives 20 * 9 / 5 + 32 = 68 °F, and 10 m/s gives about 22.4 mph.
         */
        float convert(String kind, float value) {
            if (metric) {
                return value;
            }
            switch (kind) {
                case "temperature":
                    return value * 9 / 5 + 32;
                case "wind_speed":
                    return value * 2.23694f;
                case "pressure":
                    // Example: 1013 hPa gives about 29.91 inHg.
                    return value * 0.02953f;
                default:
                    // Metres to miles, one mile being 1609.34 m.
                    return value / 1609.34f;
            }
        }
    }

    public static UnitSystem getUnitSystem() {
        // Anything but exactly "us", including no saved value, gives metric.
        return new UnitSystem(!"us".equals(AppPrefs.getString("unit_system")));
    }

    public static UnitSystem settings() {
        return getUnitSystem();
    }

    /**
     * The value in the user's unit, rounded (pressure in inches keeps two decimals), with the unit's
     * name after it when withUnit.
     */
    public static String format(String kind, float value, boolean withUnit) {
        UnitSystem system = getUnitSystem();
        float v = system.convert(kind, value);
        Unit unit = system.getUnit(kind);
        // Example: 29.914 inHg gives "29.91", and 22.37 mph gives "22" through Math.round;
        // Locale.US keeps a dot as the decimal mark.
        String s = "inhg".equals(unit.id) ? String.format(Locale.US, "%.2f", v) : String.valueOf(Math.round(v));
        return withUnit ? s + " " + UnitNames.getName(unit) : s;
    }

    public static String formatValue(String kind, float value, boolean withUnit) {
        return format(kind, value, withUnit);
    }
}
