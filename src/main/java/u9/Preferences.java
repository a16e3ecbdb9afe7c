/*
 * Reads remote settings from the "remote_config" SharedPreferences and falls back to the built-in
 * defaults map. Every key must be in defaults, and the type of its default (Boolean, Long or
 * String) decides which typed getter fits it. A registered listener turns each store change into
 * an Event named by the key on changeSignal. Named getters such as getUpdateDelay and shouldDelay
 * build keys or parse values on top of the typed getters.
 */
package u9;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import rd.WeatherSettings;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * The app's remote settings: the values the app ships with, which values kept under the same key
 * in the "remote_config" preferences replace.
 */
public class Preferences {
    /**
     * Static and filled once when the class loads. It also serves as the list of known keys, since
     * get rejects any other.
     */
    private static final HashMap<String, Object> defaults = new HashMap<>();

    static {
        // Numbers are written as Long literals so that getLong's cast to Long succeeds; an Integer
        // default here would make that cast throw ClassCastException.
        defaults.put("job_controller_update_interval_minutes", 60L);
        defaults.put("limit_background_weather_delay_ms", 600000L);
        defaults.put("delayed_weather_providers", "");
        defaults.put("weather_update_delay_current_ms", 1800000L);
        defaults.put("weather_update_delay_forecast_ms", 10800000L);
        defaults.put("support_gdpr", true);
        defaults.put("psi_enabled", false);
        defaults.put("psi_load_timeout_sec", 10L);
        defaults.put("psi_display_timeout_sec", 3600L);
        defaults.put("psi_buy_unlimited_timeout_sec", 10L);
        defaults.put("random_landscape_interval_ms", 86400000L);
        defaults.put("weather_auto_update", true);
        defaults.put("new_release_available", false);
        defaults.put("release_version_code", 0L);
        defaults.put("sale_percent", 0L);
    }

    private final SharedPreferences store;
    /**
     * Told of each change of a setting.
     */
    public final Signal<Event> changeSignal = new Signal<>();
    /**
     * changes is the same Signal object as changeSignal, so listeners added through either name
     * hear every change.
     */
    public final Signal<Event> changes = changeSignal;
    /**
     * Kept in a field because SharedPreferences holds its change listeners weakly, and a listener
     * with no other reference could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener storeListener = (p, key) -> changeSignal.dispatch(new Event(key));

    public Preferences(Context context) {
        store = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        store.registerOnSharedPreferenceChangeListener(storeListener);
    }

    /**
     * Whether weather is downloaded without the user asking.
     */
    public boolean isAutoUpdate() {
        return getBoolean("weather_auto_update");
    }

    public boolean isEnabled() {
        return isAutoUpdate();
    }

    public boolean isRefreshDue(long refreshTime) {
        // Due when refreshTime is now or already past; a refreshTime equal to the current
        // millisecond counts as due.
        return refreshTime <= System.currentTimeMillis();
    }

    public boolean isLimited(int updateMode) {
        return updateMode == WeatherSettings.UPDATE_MODE_LIMITED;
    }

    private Object get(String key) {
        Object value = defaults.get(key);
        // An unknown key throws instead of falling back, so a misspelled key fails at its first
        // read.
        if (value == null) {
            throw new IllegalArgumentException("unknown setting " + key);
        }
        return value;
    }

    public boolean getBoolean(String key) {
        // A stored value wins over the default. If the value stored under the key has a different
        // type, SharedPreferences throws ClassCastException.
        return store.getBoolean(key, (Boolean) get(key));
    }

    public long getLong(String key) {
        return store.getLong(key, (Long) get(key));
    }

    public String getString(String key) {
        return store.getString(key, (String) get(key));
    }

    public boolean isEnabled(String key) {
        return getBoolean(key);
    }

    public boolean isNewReleaseAvailable() {
        return getBoolean("new_release_available");
    }

    public long getReleaseVersionCode() {
        return getLong("release_version_code");
    }

    /**
     * The full version's sale discount in percent; 0 while there is no sale.
     */
    public long getSalePercent() {
        return getLong("sale_percent");
    }

    public long getValue() {
        return getSalePercent();
    }

    public boolean isPsiEnabled() {
        return getBoolean("psi_enabled");
    }

    /**
     * How old the "current" weather or the "forecast" may get before it is downloaded again, in ms.
     */
    public long getUpdateDelay(String requestId) {
        // Builds the key from the request id. "current" reads weather_update_delay_current_ms with
        // default 1800000, and "forecast" reads weather_update_delay_forecast_ms with default
        // 10800000. Any other id throws in get.
        return getLong("weather_update_delay_" + requestId + "_ms");
    }

    /**
     * Whether background downloads from the provider are put off while the app is limited.
     */
    public boolean shouldDelay(String providerId) {
        // A null provider is never delayed.
        if (providerId == null) {
            return false;
        }
        // The setting is a comma-separated list, and ids match exactly and case-sensitively. For
        // example, with "a,b" provider "b" matches, but with "a, b" it does not, because the
        // second id keeps its leading space.
        for (String id : getString("delayed_weather_providers").split(",")) {
            if (id.equals(providerId)) {
                return true;
            }
        }
        return false;
    }
}
