/*
 * Keeps one in-memory map of WeatherRecords keyed "locationId/requestId" and mirrors it into the
 * "weather" SharedPreferences as JSON strings under the same key. load must run first to bind the
 * store and read the saved records; until then put only changes memory. put replaces the record,
 * remembers the provider's name in a static map and dispatches onChange. update and isFresh both
 * reject a record from a provider other than the one asked for.
 */
package td;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import app.time.DateFormatter;
import k9.AppContext;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElementKt;
import rs.lib.mp.event.Signal;

/**
 * The weather the app has downloaded, one record per location and request, kept between runs.
 * Used on the main thread.
 */
public class WeatherUpdater {
    private static final WeatherUpdater instance = new WeatherUpdater();

    /**
     * Told of each record that is put.
     */
    public final Signal<WeatherRecord> onChange = new Signal<>();
    private final HashMap<String, WeatherRecord> records = new HashMap<>();
    /**
     * Static, so the names survive load's clearing of records. A later record with the same
     * provider id overwrites the name.
     */
    private static final HashMap<String, String> providerNames = new HashMap<>();
    private SharedPreferences store;
    private boolean paused;

    public static WeatherUpdater getInstance() {
        return instance;
    }

    /**
     * Whether the record of the request (from the provider, when one is named) was downloaded less
     * than the request's update delay ago.
     */
    public static boolean isFresh(String locationId, String requestId, String providerId) {
        WeatherRecord record = instance.get(locationId, requestId);
        // A record from another provider counts as not fresh. With providerId null, a record from
        // any provider is accepted.
        if (record == null || providerId != null && !providerId.equals(record.getProviderId())) {
            return false;
        }
        long delay = AppContext.getInstance().remoteConfig.getUpdateDelay(requestId);
        // Strict comparison. For example, with a delay of 1800000 ms a record downloaded 1200000
        // ms ago is fresh, while one downloaded exactly 1800000 ms ago is not.
        return DateFormatter.now() - record.getDownloadTime() < delay;
    }

    /**
     * The name of a provider the app has had weather from, null for one it has not.
     */
    public static String getProviderName(String providerId) {
        return providerNames.get(providerId);
    }

    public void load(Context context) {
        store = context.getSharedPreferences("weather", Context.MODE_PRIVATE);
        // Clearing first makes load a full reload, so entries that are no longer in the store do
        // not stay in memory.
        records.clear();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            // Every stored value must be a JSON object string. A non-string value fails the cast,
            // and a malformed document or one without location or request throws, which ends the
            // loop for the remaining entries.
            WeatherRecord record = new WeatherRecord(JsonElementKt.getJsonObject(Json.Default.parseToJsonElement((String) entry.getValue())));
            records.put(entry.getKey(), record);
            if (record.getProviderName() != null) {
                providerNames.put(record.getProviderId(), record.getProviderName());
            }
        }
    }

    public WeatherRecord get(String locationId, String requestId) {
        return records.get(locationId + "/" + requestId);
    }

    /**
     * The stored weather for the request, or null; with force, null, so that the caller downloads.
     */
    public WeatherRecord update(WeatherRequest request, boolean force) {
        if (force) {
            return null;
        }
        // For example, a request for provider "a" while the stored record came from "b" gives
        // null, so the caller downloads. A request with no provider takes whatever record is
        // stored.
        WeatherRecord record = get(request.locationId, request.requestId);
        if (record != null && request.getProviderId() != null && !request.getProviderId().equals(record.getProviderId())) {
            return null;
        }
        return record;
    }

    public void put(WeatherRecord record) {
        String key = record.getLocationId() + "/" + record.getRequestId();
        records.put(key, record);
        if (record.getProviderName() != null) {
            providerNames.put(record.getProviderId(), record.getProviderName());
        }
        if (store != null) {
            // apply saves in the background, but the map was updated first, so get already returns
            // the new record.
            store.edit().putString(key, record.json.toString()).apply();
        }
        // Listeners run after both the map and the store have the record, so they can read it back
        // through get.
        onChange.dispatch(record);
    }

    /**
     * While paused, the app's locations start no weather download of their own.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }
}
