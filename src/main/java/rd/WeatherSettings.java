/*
 * Keeps the on/off switches and timing values for one weather of a location, and starts that
 * weather's download through the loader when asked. getWeatherTask is the only method that acts.
 * It asks the loader to reload only when both enabled and allowUpdates are true, then returns
 * whatever task the loader now holds. getUpdateMode reads the app-wide background limit on every
 * call, so its answer can change between calls.
 */
package rd;

import k9.AppContext;
import nd.WeatherLoader;
import td.WeatherDownloadTask;

/**
 * How one weather of a location (current or forecast) is updated: whether updates are on, and
 * when it is next refreshed.
 */
public class WeatherSettings {
    public static final int UPDATE_MODE_NORMAL = 0;
    /**
     * The system holds back the app's background work.
     */
    public static final int UPDATE_MODE_LIMITED = 1;

    /**
     * The loader owns the download task; this class never stores a task of its own and always asks
     * the loader for it.
     */
    private final WeatherLoader loader;
    private final AppearanceSettings appearance = new AppearanceSettings();
    private boolean enabled = true;
    private boolean allowUpdates = true;
    private long refreshTime;
    private long delayMs;

    public WeatherSettings(WeatherLoader loader) {
        this.loader = loader;
    }

    public AppearanceSettings getAppearance() {
        return appearance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * This is the same flag as setEnabled, so turning auto update off also stops
     * getWeatherTask(true) from starting a download.
     */
    public void setAutoUpdate(boolean autoUpdate) {
        setEnabled(autoUpdate);
    }

    public void setAllowUpdates(boolean allowUpdates) {
        this.allowUpdates = allowUpdates;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    public void setDelayMs(long delayMs) {
        this.delayMs = delayMs;
    }

    public int getUpdateMode() {
        return AppContext.getInstance().isBackgroundLimited() ? UPDATE_MODE_LIMITED : UPDATE_MODE_NORMAL;
    }

    /**
     * The weather's download, null before the first; with start, a download starts unless one runs
     * or updates are off.
     */
    public WeatherDownloadTask getWeatherTask(boolean start) {
        // Example: with enabled true but allowUpdates false, no reload happens and the loader's
        // current task is returned, which is null if nothing was ever downloaded.
        if (start && enabled && allowUpdates) {
            loader.reload(true, true, false);
        }
        return loader.getTask();
    }
}
