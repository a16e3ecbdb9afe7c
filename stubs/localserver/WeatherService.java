// Part of the stand-in for the app's servers (see LocalServer): weather, location info and location search, built from data/locations.json.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import static localserver.JsonBuilder.obj;
import static localserver.JsonBuilder.value;

/**
 * Each location in the data file has its weather for the eight 3-hour slots of its local day; the
 * current weather and the hourly forecast are made from them for the time they are asked.
 */
class WeatherService {
    private static final long HOUR = 3600000L;
    private final LinkedHashMap<String, JsonObject> locations = new LinkedHashMap<>();

    WeatherService(LocalServer server) {
        try {
            for (JsonElement e : (JsonArray) LocalServer.readJson(new File(server.dataDir, "locations.json"))) {
                JsonObject location = LocalServer.asObject(e);
                locations.put(string(location, "id"), location);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String string(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e == null ? null : JsonElementKt.getJsonPrimitive(e).getContent();
    }

    private static JsonArray array(JsonObject json, String key) {
        return JsonElementKt.getJsonArray(json.get(key));
    }

    /**
     * The location's info: all it has but its weather.
     */
    private static JsonObject info(JsonObject location) {
        LinkedHashMap<String, JsonElement> map = new LinkedHashMap<>(location);
        map.remove("weather");
        return new JsonObject(map);
    }

    void locationInfo(HttpExchange exchange) throws IOException {
        Map<String, String> q = LocalServer.query(exchange);
        JsonObject location = q.containsKey("id") ? locations.get(q.get("id")) : nearest(q.get("lat"), q.get("lon"));
        if (location == null) {
            LocalServer.replyError(exchange, 404, "unknown location " + q);
            return;
        }
        LocalServer.replyJson(exchange, 200, info(location));
    }

    private JsonObject nearest(String lat, String lon) {
        if (lat == null || lon == null) {
            return null;
        }
        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lon);
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonObject location : locations.values()) {
            double distance = Math.hypot(Double.parseDouble(string(location, "latitude")) - latitude, Double.parseDouble(string(location, "longitude")) - longitude);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = location;
            }
        }
        return best;
    }

    /**
     * The locations whose name holds the term, at most max_response_count of them; a term shorter
     * than min_term_length (2 by default) finds none.
     */
    void search(HttpExchange exchange) throws IOException {
        Map<String, String> q = LocalServer.query(exchange);
        String term = q.getOrDefault("term", "").trim().toLowerCase(Locale.ROOT);
        int max = Integer.parseInt(q.getOrDefault("max_response_count", "10"));
        int minLength = Integer.parseInt(q.getOrDefault("min_term_length", "2"));
        ArrayList<JsonObject> found = new ArrayList<>();
        if (term.length() >= minLength) {
            for (JsonObject location : locations.values()) {
                if (found.size() < max && string(location, "name").toLowerCase(Locale.ROOT).contains(term)) {
                    found.add(obj("id", string(location, "id"), "name", string(location, "name"), "country", string(location, "country")));
                }
            }
        }
        LocalServer.replyJson(exchange, 200, obj("suggestions", JsonBuilder.array(found)));
    }

    void weather(HttpExchange exchange) throws IOException {
        Map<String, String> q = LocalServer.query(exchange);
        JsonObject location = locations.get(q.get("location"));
        if (location == null) {
            LocalServer.replyError(exchange, 404, "unknown location " + q.get("location"));
            return;
        }
        String request = q.get("request");
        long now = System.currentTimeMillis();
        JsonObject doc;
        if ("current".equals(request)) {
            doc = current(location, now);
        } else if ("forecast".equals(request)) {
            doc = forecast(location, now);
        } else {
            LocalServer.replyError(exchange, 400, "unknown request " + request);
            return;
        }
        LocalServer.replyJson(exchange, 200, doc);
    }

    private JsonObject current(JsonObject location, long now) {
        long observation = now - now % (HOUR / 2);
        return obj("location", string(location, "id"), "request", "current", "providerId", "local", "providerName", "Local weather",
                "downloadTime", Instant.ofEpochMilli(now).toString(),
                "updateTime", value(Instant.ofEpochMilli(observation)),
                "observationTime", value(Instant.ofEpochMilli(observation)),
                "expireTime", value(Instant.ofEpochMilli(observation + 2 * HOUR)),
                "nextUpdateTime", value(Instant.ofEpochMilli(observation + HOUR / 2)),
                "weather", weatherAt(location, observation));
    }

    private JsonObject forecast(JsonObject location, long now) {
        long start = now - now % HOUR;
        ArrayList<JsonObject> intervals = new ArrayList<>();
        for (int i = 0; i < 48; i++) {
            long t = start + i * HOUR;
            intervals.add(obj("start", Instant.ofEpochMilli(t).toString(), "finish", Instant.ofEpochMilli(t + HOUR).toString(),
                    "weather", weatherAt(location, t)));
        }
        return obj("location", string(location, "id"), "request", "forecast", "providerId", "local", "providerName", "Local weather",
                "downloadTime", Instant.ofEpochMilli(now).toString(),
                "updateTime", value(Instant.ofEpochMilli(start)),
                "lastUpdateTime", value(Instant.ofEpochMilli(start)),
                "nextUpdateTime", value(Instant.ofEpochMilli(start + 3 * HOUR)),
                "intervals", obj("finish", Instant.ofEpochMilli(start + 48 * HOUR).toString(), "interval", JsonBuilder.array(intervals)));
    }

    /**
     * The weather of the slot holding the location's local time; the temperature goes linearly from
     * one slot's to the next.
     */
    private JsonObject weatherAt(JsonObject location, long time) {
        JsonObject weather = LocalServer.asObject(location.get("weather"));
        ZonedDateTime local = Instant.ofEpochMilli(time).atZone(ZoneId.of(string(location, "timeZoneId")));
        double hours = local.getHour() + local.getMinute() / 60.0;
        int slot = (int) (hours / 3);
        double fraction = (hours - slot * 3) / 3;
        JsonArray temperature = array(weather, "temperature");
        double t0 = Double.parseDouble(JsonElementKt.getJsonPrimitive(temperature.get(slot)).getContent());
        double t1 = Double.parseDouble(JsonElementKt.getJsonPrimitive(temperature.get((slot + 1) % 8)).getContent());
        double t = Math.round((t0 + (t1 - t0) * fraction) * 10) / 10.0;
        String clouds = slotValue(weather, "clouds", slot);
        String precipitation = slotValue(weather, "precipitation", slot);
        return obj("temperature", value(t),
                "feelsLike", value(Math.round((t - Double.parseDouble(slotValue(weather, "wind", slot)) / 3) * 10) / 10.0),
                "humidity", value(string(weather, "humidity")),
                "dewPoint", value(Math.round((t - (100 - Double.parseDouble(string(weather, "humidity"))) / 5) * 10) / 10.0),
                "pressure", obj("value", string(weather, "pressure"), "trend", "0"),
                "wind", obj("speed", value(slotValue(weather, "wind", slot)), "direction", value(string(weather, "windDirection"))),
                "visibility", value("rain".equals(precipitation) ? "4000" : "10000"),
                "uvIndex", value(slotValue(weather, "uvIndex", slot)),
                "water", value(string(weather, "water")),
                "sky", obj("clouds", value(clouds),
                        "precipitation", obj("mode", value(precipitation), "chance", value(slotValue(weather, "chance", slot)))));
    }

    private static String slotValue(JsonObject weather, String key, int slot) {
        return JsonElementKt.getJsonPrimitive(array(weather, key).get(slot)).getContent();
    }
}
