/*
 * Maps weather conditions to opaque ARGB sky colours through a category number: 2 for a mostly
 * cloudy icon, 3 for night, and 1 otherwise.
 */
package app.widget.forecast;

import rd.WeatherRepository;
import util.ObjectUtils;
import weather.MomentWeather;
import td.WeatherSample;

public class WeatherColors {
    /**
     * A null condition gets the category 1 colour.
     */
    public static int conditionColor(MomentWeather weatherCondition) {
        if (weatherCondition == null) {
            return 0xff3c73aa;
        }
        int cat = conditionCategory(weatherCondition);
        switch (cat) {
            case 3:
                return 0xff838c97; // night
            case 2:
                return 0xff4b7d94; // mostly cloudy
            case 1:
            default:
                return 0xff3c73aa;
        }
    }

    /**
     * The mostly cloudy check comes first, so a mostly cloudy night is category 2.
     */
    public static int conditionCategory(MomentWeather condition) {
        if (ObjectUtils.equal(condition.condition.icon.getName(), "mostlyCloudy")) {
            return 2;
        } else if (condition.condition.isNight()) {
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Returns null when the repository has no sample at that time.
     */
    public static MomentWeather conditionAt(WeatherRepository repository, long time) {
        WeatherSample sample = repository.sampleAt(time);
        if (sample == null) {
            return null;
        }
        return sample.getWeather();
    }

    /**
     * Each category has a separate colour for when the sun is below the horizon; unknown
     * categories use the category 1 pair.
     */
    public static int colorForCategory(int category, boolean belowHorizon) {
        switch (category) {
            case 2:
                return belowHorizon ? 0xff31444a : 0xff4b7d94;
            case 3:
                return belowHorizon ? 0xff3b4143 : 0xff838c97;
            default:
                return belowHorizon ? 0xff222f55 : 0xff3c73aa;
        }
    }
}
