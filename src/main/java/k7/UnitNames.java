/*
 * Maps a unit id to its display name: the degree signs are fixed, and the other units go through
 * Localizer with their abbreviation as the key.
 */
package k7;

import locale.Localizer;

public class UnitNames {
    public static String getName(UnitFormatter.Unit unit) {
        switch (unit.id) {
            case "c":
                return "°C";
            case "f":
                return "°F";
            case "mps":
                return Localizer.get("m/s");
            case "hpa":
                return Localizer.get("hPa");
            case "inhg":
                return Localizer.get("inHg");
            default:
                // Ids without a case of their own, such as "km", "mi" and "mph", are looked up by
                // the id itself.
                return Localizer.get(unit.id);
        }
    }
}
