/*
 * Builds diagnostic email reports from the fragment's host activity. buildReportText assembles a
 * one-line subject from app version, purchase state, device, location, weather providers,
 * landscape, device state and coordinates. sendDetailedReport pairs that subject with a long body
 * of settings, logs and stored options, while sendSupportEmail pairs it with a short localized
 * prompt. Both send through a chooser for ACTION_SENDTO and show a toast when no email app can
 * handle it. The fragment must be attached, since its activity and controller are read on every
 * call.
 */
package app.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import config.Config;
import n5.DebugLog;

import app.core.AppController;
import app.device.DeviceInfo;
import app.time.DateFormatter;
import app.time.TimeFormatter;
import app.time.TimeFormats;

import app.state.GeoPosition;

import lock.KeyguardState;

import java.util.Calendar;
import java.util.Locale;

import k9.AppContext;
import host.LandscapeRepository;

import locale.Localizer;

import store.Store;
import store.StoreFeatures;
import store.StoreType;

import location.LocationInfo;
import location.LocationLookup;
import location.AppSettings;
import nd.Location;

import core.DpiIds;
import platform.LogBuffer;

import prefs.AppPrefs;
import prefs.DeviceState;

import rs.lib.json.JsonUtils;

import server.ServerUrls;

import platform.NetworkUtils;

import util.ObjectUtils;

import landscapes.LandscapeUtil;

import yo.lib.model.repository.Options;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

public class FeedbackReporter {
    private final MainFragment fragment;

    public FeedbackReporter(MainFragment mainFragment) {
        this.fragment = mainFragment;
    }

    /**
     * Tokens are appended with spaces in a fixed order, which is the order readers of the subject
     * see.
     */
    private String buildReportText(String subjectPrefix) {
        String version;
        try {
            PackageManager packageManager = getHostActivity().getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(getHostActivity().getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logException(e);
            // If the app's own package can't be found, the version is "?" and the report still
            // goes out.
            version = "?";
        }

        AppController controller = getController();
        Location location = controller.getGlModel().getLocation();
        String locationId = location.getId();
        String homeId = location.getInfoId();
        // LocationLookup must find this id, because homeInfo is used below without a null check.
        LocationInfo homeInfo = LocationLookup.find(homeId);
        String locationName = homeInfo.getName();

        StoreFeatures features = Store.INSTANCE.getFeatures();
        // "f" for the full version and "u" otherwise, with "s" appended when a subscription trial
        // is active; a full version in trial gives "fs".
        String localVersion = Store.isFullVersion() ? "f" : "u";
        if(features.isSubscribed() && features.isTrialActive()) {
            localVersion += "s";
        }
        // the report always starts with the localized title, whatever prefix is passed
        subjectPrefix = Localizer.translate("YoWindow Report") + " " + version + localVersion + " " + Build.MANUFACTURER + "," + Build.MODEL + " A" + Build.VERSION.RELEASE + " " + homeId + " " + locationName;
        if (homeInfo.isAutoLocation()) {
            subjectPrefix += " auto";
        }
        // Adds a marker for one particular store type.
        if (Store.storeType == StoreType.HUAWEI) {
            subjectPrefix += " hms";
        }

        if (KeyguardState.isLocked()) {
            subjectPrefix += " ilocked";
        }
        AppContext appContext = AppContext.getInstance();
        AppSettings settings = appContext.getLocationManager();
        String currentProvider = settings.getProvider(locationId, "current");
        String forecastProvider = settings.getProvider(locationId, "forecast");
        String suffix = null;
        // When the forecast provider and the current provider are the same provider, or its
        // nowcasting variant, one short suffix names it; otherwise the providers are written out
        // as key=value pairs.
        if ("foreca".equals(forecastProvider)) {
            if ("foreca".equals(currentProvider)) {
                suffix = " foreca";
            } else if ("foreca-nowcasting".equals(currentProvider)) {
                suffix = " foreca-nowcasting";
            }
        }
        // forecast= is appended before the current= suffix, so current "x" with forecast "y" gives
        // "... forecast=y  current=x".
        if (suffix == null) {
            if (currentProvider != null) {
                suffix = "  current=" + currentProvider;
            } else {
                suffix = " ";
            }
            if (forecastProvider != null) {
                subjectPrefix += " forecast=" + forecastProvider;
            }
        }
        if (suffix != null) {
            subjectPrefix += suffix;
        }
        if (homeInfo.getStation() != null) {
            subjectPrefix += " station=" + homeInfo.getStation().getId();
        }
        subjectPrefix += " " + ServerUrls.getSuffix();
        if (NetworkUtils.isSdCardPresent(getHostActivity())) {
            subjectPrefix += " SD";
        }

        // " !t" is added unless the device is both charging and has its screen on.
        if (!DeviceState.isCharging() || !DeviceState.isScreenOn()) {
            subjectPrefix += " !t";
        }

        long launchCount = AppPrefs.getLaunchCount();
        subjectPrefix += " n=" + launchCount;
        LandscapeRepository repository = appContext.getLandscapeRepository();
        String rawLandscapeId = repository.resolve(locationId);

        // rawLandscapeId may be an alias such as "#random"; landscapeId is the id it maps to, and
        // naming uses that id.
        String landscapeId = repository.getLandscapeId(rawLandscapeId);

        // The default village landscape adds no token.
        if (!ObjectUtils.equal(rawLandscapeId, "com.yowindow.village")) {
            String landscapeName;
            // A random pick shows "#random/" and the chosen landscape's name, a picture shows "#"
            // and its name, and other landscapes use their manifest name, or "picture landscape"
            // when there is no manifest.
            if ("#random".equals(rawLandscapeId)) {
                landscapeName = "#random/" + LandscapeUtil.getName(landscapeId);
            } else if (LandscapeUtil.isPicture(landscapeId)) {
                landscapeName = "#" + LandscapeUtil.getName(landscapeId);
            } else {
                LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
                if (info != null && info.getManifest() != null) {
                    landscapeName = info.getManifest().getName();
                } else {
                    landscapeName = "picture landscape";
                }
            }

            subjectPrefix += " " + landscapeName;
        }


        // Coordinates are added only when home location is enabled, each with four decimals in US
        // locale so the separator is a dot, e.g. "55.7558,37.6173".
        if(settings.isHomeLocationEnabled()) {
            GeoPosition gp = settings.getLocation();
            subjectPrefix += " " + String.format(Locale.US, "%.4f", gp.getLatitude()) + "," + String.format(Locale.US, "%.4f", gp.getLongitude());
        }
        return subjectPrefix;
    }

    private Activity getHostActivity() {
        return this.fragment.getActivity();
    }

    private AppController getController() {
        return this.fragment.getAppController();
    }

    public void sendDetailedReport() {
        AppController controller = getController();
        AppContext appContext = AppContext.getInstance();
        AppSettings settings = appContext.getLocationManager();
        Location location = controller.getGlModel().getLocation();
        String homeId = location.getInfoId();
        LocationInfo homeInfo = LocationLookup.find(homeId);
        String subjectPrefix = buildReportText("Android detailed report");

        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.get(Calendar.DST_OFFSET);
        TimeFormatter dtf = TimeFormats.current();
        long moment = DateFormatter.now();
        String zoneId = homeInfo.getTimeZoneId();
        DateFormatter.setZone(moment, zoneId);
        dtf.setTime(moment);
        int minute = (int) Math.floor(moment / 60000L) % 60;
        // The size bits are 1 to 4 for small to xlarge, and 0 when undefined.
        int layoutSize = getHostActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The body starts with store, SDK level, server url and screen metrics; Config.dpiId
        // indexes the array from DpiIds.
        String other = "\nstore=" + Store.storeType + "\nsdk_int=" + Build.VERSION.SDK_INT + "\nserverUrl=" + ServerUrls.serverUrl + "\n\ndensity=" + DeviceInfo.getScreenDensity() + ", screenLayoutSize=" + layoutSize + ", dpi=" + DeviceInfo.getDpi() + ", dpiId=" + DpiIds.INSTANCE.getIds()[Config.dpiId] + ", screen: " + Config.getScreenWidth() + "x" + Config.getScreenHeight() + ", clientId: " + AppPrefs.getString("client_id") + "\n\n\n";
        other += this.fragment.getAppController().currentLandscapeId;
        // The log is included only when the buffer is enabled. Text over 100000 characters keeps
        // its last 100000, marked "[cut]": 150000 characters give pos 50000 and keep characters
        // 50000 to 150000.
        if (LogBuffer.enabled) {
            String text = LogBuffer.text;
            if (text.length() > 100000) {
                int pos = Math.max(0, text.length() - 100000);
                text = "[cut]" + text.substring(pos, pos + 100000);
            }

            other += "\nlog...\n" + text;
        }

        // The settings dump, the known locations and the full options JSON follow the log.
        other += "LocationManager...\n" + settings.dump();
        other += "Locations...\n" + LocationLookup.locations.toString();
        other += JsonUtils.toText(Options.getRead().getJson());
        // ACTION_SENDTO with a mailto: uri limits the chooser to email apps; setData clears the
        // type set on the line before.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"android@acme.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectPrefix);
        emailIntent.putExtra(Intent.EXTRA_TEXT, other);

        // An ActivityNotFoundException becomes a short toast instead of a crash.
        try {
            fragment.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.getHostActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void sendSupportEmail() {
        String subjectPrefix = buildReportText("YoWindow Report");

        String text = Localizer.translate("YoWindow Weather");
        text += "\n";
        text += Localizer.translate("What exactly went wrong?") + " " + Localizer.translate("We need a maximum of details.") + "\n";
        String language = Localizer.languageOf(Localizer.locale());
        // The note on supported languages is added only when the UI language is neither "en" nor
        // "ru".
        if (!ObjectUtils.equal(language, "en") && !ObjectUtils.equal(language, "ru")) {
            text += "We speak English and Russian.\n";
        }

        text += "\n";
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@acme.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectPrefix);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            fragment.startActivity(Intent.createChooser(emailIntent, Localizer.translate("Send mail") + "..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.getHostActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

}
