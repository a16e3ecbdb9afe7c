/*
 * Reports app usage to the analytics service: where the app was opened from, and a snapshot of the
 * user's settings. trackExternalLink reads the launching intent's referrer and logs a visit event
 * only for web referrers and for one search app package. trackSettings reads location, landscape,
 * sound and alarm settings from shared singletons, logs one event per setting and sets a
 * "landscape" user property. The constructor and release keep no state, so the two tracking
 * methods can be called in any order.
 */
package app.main;

import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;

import com.google.android.gms.appindexing.AndroidAppUri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import k9.AppContext;

import landscapes.NativeLandscapes;

import location.AppSettings;
import location.LocationInfo;
import location.LocationLookup;

import org.json.JSONArray;
import org.json.JSONObject;

import platform.Analytics;
import log.Logger;

import prefs.AppPrefs;
import prefs.SoundSettings;

import rs.lib.json.JsonUtils;

import util.ObjectUtils;

import yo.lib.model.repository.Options;

public class AnalyticsTracker {
    public AnalyticsTracker(MainFragment mainFragment) {

    }

    public void release() {
    }

    /**
     * Prefers the parcelable referrer extra and falls back to parsing the string name extra;
     * returns null when neither extra is present.
     */
    private Uri getReferrerUri(Intent intent) {
        Uri result = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
        if (result != null) {
            return result;
        }

        result = null;
        String s = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
        if (s != null) {
            try {
                // A ParseException is swallowed, so result stays null and the caller treats it as
                // having no referrer.
                result = Uri.parse(s);
            } catch (ParseException e) {
            }
        }

        return result;
    }

    public void trackExternalLink(Intent intent) {
        Uri uri = getReferrerUri(intent);
        if (uri == null) return;

        String scheme = uri.getScheme();
        // Relative or opaque referrers without a scheme are not tracked.
        if (scheme == null) return;

        // Both web schemes log the same "web" source, so they are not told apart.
        if (scheme.equals("http") || scheme.equals("https")) {
            Map<String, String> params = new HashMap<>();
            params.put("source", "web");
            Analytics.logEvent("external_link_visit", params);
        } else if (scheme.equals("android-app")) {
            try {
                // An invalid android-app uri raises IllegalArgumentException, which is reported
                // below with the uri attached.
                AndroidAppUri androidAppUri = AndroidAppUri.newAndroidAppUri(uri);
                String packageName = androidAppUri.getPackageName();

                if("com.google.android.googlequicksearchbox".equals(packageName)) {
                    Map<String, String> params = new HashMap<>();
                    params.put("source", "Google app");
                    Analytics.logEvent("external_link_visit", params);
                } else if("com.google.appcrawler".equals(packageName)) {
                    // google crawler
                }
            } catch (IllegalArgumentException e) {
                // The uri is set on the logger before the exception is reported.
                Logger.setValue("url", uri.toString());
                Logger.report(e);
            }
        }
    }

    public void trackSettings() {
        AppSettings settings = AppContext.getInstance().getLocationManager();

        // The home location flag is logged every time, whether or not the current location
        // resolves below.
        boolean on = settings.isHomeLocationEnabled();
        Map<String, String> params = new HashMap<>();
        params.put("value", Boolean.toString(on));
        Analytics.logEvent("geo_location", params);

        String id = settings.getCurrentLocationId();
        LocationInfo info = LocationLookup.find(id);
        // Provider, station and landscape-selection events are logged only when the current
        // location id resolves to a LocationInfo.
        if(info != null) {
            String providerId = settings.getProvider(id, "current");
            params = new HashMap<>();
            params.put("providerId", providerId);
            Analytics.logEvent("current_provider", params);

            providerId = settings.getProvider(id, "forecast");
            params = new HashMap<>();
            params.put("providerId", providerId);
            Analytics.logEvent("forecast_provider", params);

            if(info.getStation() != null) {
                Analytics.logEvent("weather_station_selected", null);
            }

            on = AppPrefs.wasLandscapeSelected();
            params = new HashMap<>();
            params.put("value", Boolean.toString(on));
            Analytics.logEvent("was_landscape_selected", params);
        }


        // Resolves the "#home" alias to the landscape id in use; the steps below classify it.
        String homeId = AppContext.getInstance().getLandscapeRepository().resolve("#home");
        String eventId = homeId;
        boolean isHostedPicture = homeId.contains("landscape.example");
        List<String> nativeIds = Arrays.asList(NativeLandscapes.ids);
        // A landscape counts as a picture when it is not a native id, not "#random" and not empty.
        // For example, "#random" gives isPicture false, so eventId stays "#random".
        boolean isPicture = nativeIds.indexOf(homeId) == -1 && !"#random".equals(homeId) && !ObjectUtils.equal(homeId, "");

        // Picture landscapes collapse to one of two generic ids, hosted or not, so individual
        // picture ids never reach the user property.
        if(isPicture) {
            eventId = "picture";
            if (isHostedPicture) {
                eventId = "picture_acme";
            }
        }

        // These events fire only after more than 30 launches; hosted pictures also log the
        // location and landscape ids.
        if(AppPrefs.getLaunchCount() > 30) {
            params = new HashMap<>();
            params.put("id", eventId);
            Analytics.logEvent("landscapes_30_launches", params);
            if(isPicture && isHostedPicture) {
                params = new HashMap<>();
                params.put("locationId", id);
                params.put("landscapeId", homeId);
                Analytics.logEvent("acme_landscapes_30_launches", params);
            }
        }

        Analytics.setUserProperty("landscape", eventId);

        float volume = SoundSettings.getVolume();
        params = new HashMap<>();
        params.put("on", Boolean.toString(volume > 0));
        Analytics.logEvent("sound_on", params);

        // alarmEnabled becomes true if any alarm under "alarmClock/alarms" has enabled equal to 1;
        // a missing object or one with no keys leaves it false.
        boolean alarmEnabled = false;
        JSONObject json = Options.getRead().getJson();
        JSONObject alarms = JsonUtils.findObject(json, "alarmClock/alarms");
        if(alarms != null && alarms.names() != null) {
            JSONArray alarmIds = alarms.names();
            int n = alarmIds.length();
            // The loop keeps going after an enabled alarm is found; the result is the same either
            // way.
            for (int i=0; i < n; i++) {
                String alarmId = (String)JsonUtils.getItem(alarmIds, i);
                JSONObject alarm = JsonUtils.findObject(alarms, alarmId);
                int enabled = JsonUtils.getInt(alarm, "enabled");
                if(enabled == 1) {
                    alarmEnabled = true;
                }
            }
        }

        params = new HashMap<>();
        params.put("enabled", Boolean.toString(alarmEnabled));
        Analytics.logEvent("alarm_clock_enabled", params);
    }
}
