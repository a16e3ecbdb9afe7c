package rd;

import java.util.ArrayList;
import java.util.List;

import app.time.DateFormatter;
import json.JsonUtils;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import td.WeatherRecord;
import td.WeatherSample;
import weather.MomentWeather;

/**
 * A location's forecast as samples, one per interval, in time order.
 */
public class WeatherRepository {
    private final ArrayList<WeatherSample> samples = new ArrayList<>();
    private long finish;

    public WeatherRepository(WeatherRecord forecast) {
        if (forecast == null) {
            return;
        }
        JsonUtils u = JsonUtils.INSTANCE;
        JsonArray intervals = u.getArray(u.getObject(forecast.json, "intervals"), "interval");
        if (intervals == null) {
            return;
        }
        for (JsonElement e : intervals) {
            JsonObject interval = (JsonObject) e;
            MomentWeather weather = new MomentWeather();
            JsonObject w = u.getObject(interval, "weather");
            if (w != null) {
                weather.readJson(w);
            }
            weather.type = MomentWeather.FORECAST;
            weather.providerId = forecast.getProviderId();
            weather.time = DateFormatter.parse(u.getString(interval, "start"));
            samples.add(new WeatherSample(weather.time, weather));
            finish = DateFormatter.parse(u.getString(interval, "finish"));
        }
    }

    /**
     * The sample whose interval holds the time, null when the forecast does not reach it.
     */
    public WeatherSample sampleAt(long time) {
        for (int i = samples.size() - 1; i >= 0; i--) {
            WeatherSample s = samples.get(i);
            if (s.getTime() <= time) {
                return time < finish || i < samples.size() - 1 ? s : null;
            }
        }
        return null;
    }

    /**
     * The samples starting from the first time to the second, both included.
     */
    public List<WeatherSample> samplesBetween(long from, long to) {
        ArrayList<WeatherSample> result = new ArrayList<>();
        for (WeatherSample s : samples) {
            if (s.getTime() >= from && s.getTime() <= to) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * The temperature at the time, going linearly from one sample to the next; NaN outside the
     * forecast.
     */
    public float temperatureAt(long time) {
        WeatherSample s = sampleAt(time);
        if (s == null) {
            return Float.NaN;
        }
        int i = samples.indexOf(s);
        float t0 = s.getWeather().temperature.getValue();
        if (i == samples.size() - 1) {
            return t0;
        }
        WeatherSample next = samples.get(i + 1);
        float t1 = next.getWeather().temperature.getValue();
        return t0 + (t1 - t0) * (time - s.getTime()) / (float) (next.getTime() - s.getTime());
    }
}
