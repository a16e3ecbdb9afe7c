/*
 * Picks the most telling weather sample from a list by scoring each one.
 */
package td;

import java.util.List;

import weather.MomentWeather;

public class SampleSelector {
    /**
     * The sample that tells most of a span: a thunderstorm, else the likeliest precipitation, else
     * the first; null for none.
     */
    public static WeatherSample pick(List<WeatherSample> samples) {
        WeatherSample best = null;
        // Starts below every possible score, so the first sample wins even with a score of 0.
        float bestScore = -1;
        for (WeatherSample sample : samples) {
            MomentWeather.Sky sky = sample.getWeather().weather;
            String storm = sky.thunderstorm.getValue();
            float score = 0;
            if (storm != null && !"no".equals(storm)) {
                // A thunderstorm scores 3, above any precipitation with a chance up to 1.
                score = 3;
            } else if (sky.precipitation.isProvided() && !"no".equals(sky.precipitation.mode.getValue())) {
                float chance = sky.precipitation.chance;
                // Precipitation scores 1 plus its chance, and an unknown chance counts as 1: rain
                // at 0.4 scores 1.4 and beats snow at 0.2, which scores 1.2.
                score = 1 + (Float.isNaN(chance) ? 1 : chance);
            }
            // The comparison is strict, so on equal scores the earlier sample is kept; an empty
            // list returns null.
            if (score > bestScore) {
                best = sample;
                bestScore = score;
            }
        }
        return best;
    }
}
