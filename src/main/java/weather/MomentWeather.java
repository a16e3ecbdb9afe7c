/*
 * Holds the weather of one moment in mutable fields that readJson fills from a JSON object and
 * clear resets. The entity objects, the Sky and its Precipitation are created once and filled in
 * place. condition and sky are the same Sky object as weather, so a change through any of the
 * three names shows through all of them. readJson marks the weather available, loaded and having
 * weather, and drops any error. clear runs readJson on an empty object to reset the values, then
 * turns those flags off again. Expiry, offline state and whether the provider name is resolved are
 * worked out from the current fields on every call.
 */
package weather;

import app.time.DateFormatter;
import app.weather.data.FloatEntity;
import app.weather.data.IntEntity;
import app.weather.data.StringEntity;
import json.JsonUtils;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.RsError;
import rs.lib.mp.time.Moment;
import td.WeatherUpdater;
import vd.WindInfo;
import weatherdata.PressureData;
import weatherdata.ProviderLink;

/**
 * The weather at one moment, as the current weather or a forecast interval tells it.
 */
public class MomentWeather {
    public static final String CURRENT = "current";
    public static final String FORECAST = "forecast";

    /**
     * Whether weather is known for the moment.
     */
    public boolean available;
    /**
     * available, loaded and haveWeather are set together by readJson and cleared together by
     * clear.
     */
    public boolean loaded;
    public boolean haveWeather;
    /**
     * Starts as CURRENT; isForecast is true only when type equals FORECAST.
     */
    public String type = CURRENT;
    public String providerId;
    public ProviderLink providerLink;
    /**
     * The time the weather is for: when it was observed, or the start of its forecast interval.
     */
    public long time;
    public long updateTime;
    /**
     * 0 means the weather has no expiry, and isExpired then returns false.
     */
    public long expireTime;
    public RsError error;

    public final FloatEntity temperature = new FloatEntity();
    public final FloatEntity feelsLike = new FloatEntity();
    public final FloatEntity humidity = new FloatEntity();
    public final FloatEntity dewPoint = new FloatEntity();
    public final FloatEntity visibility = new FloatEntity();
    public final PressureData pressure = new PressureData();
    public final WindInfo wind = new WindInfo();
    public final IntEntity uvIndex = new IntEntity();
    public final WaterData waterData = new WaterData();
    public final Sky weather = new Sky();
    /**
     * The sky, as the widgets name it.
     */
    public final Sky condition = weather;
    /**
     * The sky, as the sky layers name it.
     */
    public final Sky sky = weather;
    /**
     * Neither readJson nor clear touches moment, so it survives a clear.
     */
    private Moment moment;

    /**
     * Where the weather comes from: the observation of the current weather, or the forecast.
     */
    public final Source observation = new Source();
    public final Source forecast = new Source();

    /**
     * clear resets these fields, but readJson never sets them.
     */
    public static class Source {
        public String type;
        public RsError error;
        public boolean isExpired;
        public long time;
    }

    public static class WaterData {
        public final FloatEntity water = new FloatEntity();
    }

    public static class Sky {
        /**
         * The icon the clouds give, by their name.
         */
        public final Icon icon = new Icon(this);
        /**
         * The sun is below the horizon.
         */
        public boolean night;
        /**
         * "clear", "fair", "partlyCloudy", "mostlyCloudy" or "overcast".
         */
        public final StringEntity clouds = new StringEntity();
        /**
         * The clouds of the forecast interval after the moment's: the clouds to come.
         */
        public final StringEntity laterClouds = new StringEntity();
        public final Precipitation precipitation = new Precipitation();
        public final StringEntity thunderstorm = new StringEntity();

        public boolean isNight() {
            return night;
        }

        /**
         * How much of the sky a uniform cloud sheet covers: none up to partly cloudy, half when
         * mostly cloudy, all when overcast.
         */
        public float getOvercast() {
            String value = clouds.getValue();
            // For example, "mostlyCloudy" gives 0.5 and "overcast" gives 1. Any other value, a
            // missing one included, gives 0.
            return "overcast".equals(value) ? 1f : "mostlyCloudy".equals(value) ? 0.5f : 0f;
        }
    }

    public static class Icon {
        private final Sky sky;

        /**
         * Icon holds no name of its own. getName reads the Sky's clouds on each call, so the name
         * follows every later read.
         */
        Icon(Sky sky) {
            this.sky = sky;
        }

        public String getName() {
            return sky.clouds.getValue();
        }
    }

    public static class Precipitation {
        /**
         * "rain", "snow" or "sleet"; "no" for none.
         */
        public final StringEntity mode = new StringEntity();
        /**
         * "light", "regular" or "heavy".
         */
        public final StringEntity intensity = new StringEntity();
        /**
         * From 0 to 1, NaN when not given.
         */
        public float chance = Float.NaN;

        public boolean isProvided() {
            // Counts as provided when the mode is; intensity and chance do not count.
            return mode.isProvided();
        }

        public boolean isRaining() {
            return "rain".equals(mode.getValue());
        }

        public boolean isSnowing() {
            return "snow".equals(mode.getValue());
        }

        public boolean isSleeting() {
            return "sleet".equals(mode.getValue());
        }
    }

    /**
     * Reads the weather part of a current weather document or of a forecast interval.
     */
    public void readJson(JsonObject json) {
        // JsonUtils is a Kotlin object, and INSTANCE reaches it from Java.
        JsonUtils u = JsonUtils.INSTANCE;
        temperature.read(u.getObject(json, "temperature"));
        feelsLike.read(u.getObject(json, "feelsLike"));
        humidity.read(u.getObject(json, "humidity"));
        dewPoint.read(u.getObject(json, "dewPoint"));
        visibility.read(u.getObject(json, "visibility"));
        JsonObject pressureJson = u.getObject(json, "pressure");
        pressure.read(pressureJson);
        // The trend is a string field of the pressure object. For example, "-1.5" gives -1.5,
        // while a missing or non-numeric value gives NaN.
        pressure.trend = parseFloat(u.getString(pressureJson, "trend"));
        JsonObject windJson = u.getObject(json, "wind");
        wind.speed.read(u.getObject(windJson, "speed"));
        wind.gusts.read(u.getObject(windJson, "gusts"));
        JsonObject directionJson = u.getObject(windJson, "direction");
        wind.direction.read(directionJson);
        // Only the exact string "true" sets variable; any other string leaves it false.
        wind.direction.variable = "true".equals(u.getString(directionJson, "variable"));
        uvIndex.read(u.getObject(json, "uvIndex"));
        waterData.water.read(u.getObject(json, "water"));
        JsonObject sky = u.getObject(json, "sky");
        weather.clouds.read(u.getObject(sky, "clouds"));
        weather.thunderstorm.read(u.getObject(sky, "thunderstorm"));
        JsonObject precipitation = u.getObject(sky, "precipitation");
        weather.precipitation.mode.read(u.getObject(precipitation, "mode"));
        weather.precipitation.intensity.read(u.getObject(precipitation, "intensity"));
        // Read from the "value" of the "chance" object. For example, "0.3" gives 0.3, and a
        // missing or unparseable value gives NaN.
        weather.precipitation.chance = parseFloat(u.getString(u.getObject(precipitation, "chance"), "value"));
        // The flags are set only after every read, so an exception from any read leaves them as
        // they were.
        available = true;
        loaded = true;
        haveWeather = true;
        error = null;
    }

    private static float parseFloat(String s) {
        try {
            // The null check comes first because Float.parseFloat(null) throws
            // NullPointerException, which the catch below would not handle.
            return s == null ? Float.NaN : Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    public void clear() {
        available = false;
        loaded = false;
        haveWeather = false;
        providerId = null;
        providerLink = null;
        time = 0;
        updateTime = 0;
        expireTime = 0;
        for (Source source : new Source[]{observation, forecast}) {
            source.type = null;
            source.error = null;
            source.isExpired = false;
            source.time = 0;
        }
        // Reusing readJson on an empty object resets each field the same way a document without
        // those keys would.
        readJson(new JsonObject(new java.util.HashMap<>()));
        // readJson does not read laterClouds, so it is reset here separately.
        weather.laterClouds.setValue(null);
        // readJson has just set these three flags to true; turning them off again makes a cleared
        // weather read as unavailable.
        available = false;
        loaded = false;
        haveWeather = false;
    }

    /**
     * Whether the weather is past the time it is good for.
     */
    public boolean isExpired() {
        // Strictly after, so at exactly expireTime the weather is not yet expired.
        return expireTime != 0 && DateFormatter.now() > expireTime;
    }

    /**
     * Whether the weather came from no provider.
     */
    public boolean isOffline() {
        return providerId == null;
    }

    public boolean isNameResolved() {
        // Resolved once WeatherUpdater has seen, through load or put, a record that carries a name
        // for this provider id.
        return providerId != null && WeatherUpdater.getProviderName(providerId) != null;
    }

    public boolean isNight() {
        return weather.night;
    }

    /**
     * The record the weather of the moment was read into: this weather.
     */
    public MomentWeather getRecord() {
        return this;
    }

    /**
     * The moment the weather is for.
     */
    public Moment getMoment() {
        return moment;
    }

    public void setMoment(Moment moment) {
        this.moment = moment;
    }

    public boolean isForecast() {
        return FORECAST.equals(type);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getType() {
        return type;
    }

    public RsError getError() {
        return error;
    }

    public void dispose() {
    }

    @Override
    public String toString() {
        return "type=" + type + ", available=" + available + ", time=" + DateFormatter.format(time)
                + ", temperature=" + temperature + ", clouds=" + weather.clouds
                + ", precipitation=" + weather.precipitation.mode + ", wind=" + wind.speed;
    }
}
