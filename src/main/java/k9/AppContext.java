/*
 * Holds the one host object of the process and the models and services the app reaches through it.
 * init builds it on the main thread and starts a host load task, which loads the location lookup
 * data and then the weather updater's state. Callbacks given to addOnReady before that task
 * succeeds are queued and run when it finishes. The host also passes location manager changes to
 * state listeners and configuration changes to orientation listeners, and it builds the widget
 * manager and update queue from the app database on first use.
 */
package k9;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.ArrayList;

import app.AppModel;
import app.location.ForecastSelection;
import core.Callback;
import core.ThreadManager;
import host.HostModel;
import host.LandscapeRepository;
import host.RandomLandscapeController;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import locale.Localizer;
import location.LocationLookup;
import nd.LocationManager;
import platform.Analytics;
import prefs.AppPrefs;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.ThreadTask;
import td.WeatherUpdater;
import u9.Preferences;
import yo.lib.model.server.LocationServer;
import yo.wallpaper.Wallpaper;
import yo.widget.WidgetManager;
import yo.widget.WidgetRepository;
import yo.widget.WidgetUpdateQueue;

/**
 * The app's host: one per process, made by the Application. It loads what the app keeps between
 * runs (the host load task) and then is ready; the parts of the app reach the app's model and
 * services through it.
 */
public class AppContext {
    /**
     * Set only by init; getInstance throws while it is null.
     */
    private static AppContext instance;

    public final Context context;
    public final Preferences remoteConfig;
    public final HostModel model;
    public final LandscapeRepository landscapeRepository;
    public final Navigator navigator = new Navigator();
    /**
     * The same repository, as the guides reach the app's landscapes from the root.
     */
    public final LandscapeRepository landscapes;
    private final ForecastSelection forecastSelection = new ForecastSelection();
    private final Task hostLoadTask;
    private final ArrayList<Callback> readyCallbacks = new ArrayList<>();
    /**
     * Goes up and down with setAppActive, and hasActiveApps tests it above zero, so every true
     * call needs a matching false.
     */
    private int activeAppCount;
    /**
     * Told when the background work has updated a location's weather, and when it puts a weather
     * download off (WeatherDownloadWorker).
     */
    public final Signal<Event> weatherSignal = new Signal<>();
    public final Signal<Event> delaySignal = new Signal<>();
    /**
     * The listener lists are copied before each dispatch, so a listener may add or remove itself
     * while it is being told.
     */
    private final ArrayList<StateListener> stateListeners = new ArrayList<>();
    private final ArrayList<OrientationListener> orientationListeners = new ArrayList<>();
    private WidgetManager widgetManager;
    private WidgetUpdateQueue updateQueue;

    public interface StateListener {
        void onStateChange(boolean changed);
    }

    public interface OrientationListener {
        void onOrientationChange(boolean portrait);
    }

    private AppContext(Context context) {
        // Only the application context is kept, so the host holds no activity.
        this.context = context.getApplicationContext();
        ThreadManager.instance.setContext(this.context);
        remoteConfig = new Preferences(this.context);
        model = new HostModel(this.context);
        landscapeRepository = new LandscapeRepository(this.context);
        // Both fields point to one repository, so a change made through either is seen through the
        // other.
        landscapes = landscapeRepository;
        // The location lookup data is loaded before the weather updater's state, in this order.
        hostLoadTask = new ThreadTask(ThreadManager.instance.getMainThreadController(), () -> {
            LocationLookup.load(this.context);
            WeatherUpdater.getInstance().load(this.context);
        });
        hostLoadTask.setName("host load");
        // Location server requests read the client id each time and send "" until one is saved.
        LocationServer.paramsProvider = () -> {
            String id = AppPrefs.getString("client_id");
            return id == null ? "" : id;
        };
        // Added here, before init starts the task, so no finish is missed; the queued callbacks
        // run whatever the task's outcome.
        hostLoadTask.onFinishSignal.add(e -> onHostLoaded());
        model.locationManager.onChange.add(e -> {
            for (StateListener l : new ArrayList<>(stateListeners)) {
                // Every location manager change is passed on as changed = true.
                l.onStateChange(true);
            }
        });
    }

    /**
     * Made on the main thread by the Application, when it is created.
     */
    public static void init(Context context) {
        // The task starts only after the field is set, so anything the load reaches can already
        // call getInstance.
        instance = new AppContext(context);
        instance.hostLoadTask.start();
    }

    public static AppContext getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AppContext is not created");
        }
        return instance;
    }

    /**
     * The names that the trial, sale and purchase-offer code reads the host by.
     */
    public static AppContext get() {
        return getInstance();
    }

    public static AppContext geti() {
        return getInstance();
    }

    public Context getContext() {
        return context;
    }

    /**
     * getPrefs, getPreferences and the remoteConfig field all give the same Preferences.
     */
    public Preferences getPrefs() {
        return getPreferences();
    }

    /**
     * Whether one of the app's widgets is on a home screen.
     */
    public boolean hasWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Checks each provider this package has installed; one widget id placed for any provider
        // is enough.
        for (AppWidgetProviderInfo info : manager.getInstalledProvidersForPackage(context.getPackageName(), null)) {
            if (manager.getAppWidgetIds(info.provider).length != 0) return true;
        }
        return false;
    }

    /**
     * Whether the app's live wallpaper is the device's wallpaper.
     */
    public boolean hasWallpaper() {
        // The system keeps a live wallpaper's service running while it is the wallpaper.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName wallpaper = new ComponentName(context, Wallpaper.class);
        // Integer.MAX_VALUE asks for every running service the call returns.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (wallpaper.equals(info.service)) return true;
        }
        return false;
    }

    public Preferences getPreferences() {
        return remoteConfig;
    }

    public HostModel getModel() {
        return model;
    }

    public LocationManager getLocationManager() {
        return model.locationManager;
    }

    public LandscapeRepository getLandscapeRepository() {
        return landscapeRepository;
    }

    public RandomLandscapeController getRandomController() {
        return landscapeRepository.randomController;
    }

    public ForecastSelection getForecastSelection() {
        return forecastSelection;
    }

    public Localizer getLocalizer() {
        return Localizer.INSTANCE;
    }

    public Task getHostLoadTask() {
        return hostLoadTask;
    }

    /**
     * Counts the app screens made and not yet disposed.
     */
    public void setAppActive(boolean active) {
        activeAppCount += active ? 1 : -1;
    }

    public boolean hasActiveApps() {
        return activeAppCount > 0;
    }

    public boolean isReady() {
        // Ready only once the host load task has finished with success.
        return hostLoadTask.isSuccess();
    }

    /**
     * Whether the system holds back this app's background work.
     */
    public boolean isBackgroundLimited() {
        // isBackgroundRestricted exists from API 28 on; earlier systems count as not limited.
        if (Build.VERSION.SDK_INT < 28) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager.isBackgroundRestricted();
    }

    /**
     * Runs the callback on the main thread once the host is ready, at once when it is.
     */
    public void addOnReady(Callback callback) {
        // readyCallbacks is a plain list, so adding to it and running it both happen on the thread
        // that assertThread checks.
        ThreadManager.instance.assertThread();
        if (isReady()) {
            callback.run();
            return;
        }
        readyCallbacks.add(callback);
    }

    public void runWhenReady(Function0<Unit> action) {
        // Posting to the main thread lets runWhenReady be called from any thread, since addOnReady
        // asserts the thread.
        ThreadManager.instance.getMainThreadController().post(() -> {
            addOnReady(action::invoke);
            return Unit.INSTANCE;
        });
    }

    /**
     * Runs the action on the main thread after the work the host has in hand.
     */
    public void runWhenFinished(Function0<Unit> action) {
        // Unlike runWhenReady, this does not wait for the host to be ready.
        ThreadManager.instance.getMainThreadController().post(action);
    }

    private void onHostLoaded() {
        // The list is copied and cleared before running, so a callback that adds another does not
        // change the list being walked.
        ArrayList<Callback> callbacks = new ArrayList<>(readyCallbacks);
        readyCallbacks.clear();
        for (Callback c : callbacks) {
            c.run();
        }
    }

    public Analytics getAnalytics() {
        return Analytics.INSTANCE;
    }

    /**
     * The widgets, kept in the app's database.
     */
    public WidgetManager getWidgetManager() {
        // Built on the first call and reused afterwards; AppModel and its database must exist by
        // then.
        if (widgetManager == null) {
            widgetManager = new WidgetManager(context, new WidgetRepository(AppModel.Companion.get().getDatabase().getWidgetStore()));
        }
        return widgetManager;
    }

    public WidgetUpdateQueue getUpdateQueue() {
        if (updateQueue == null) {
            // Built on the first call and reused, like the widget manager.
            updateQueue = new WidgetUpdateQueue(context, AppModel.Companion.get().getDatabase().getTaskQueue());
        }
        return updateQueue;
    }

    /**
     * Told when the app's settings, such as the selected location, change.
     */
    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public void addOrientationListener(OrientationListener listener) {
        orientationListeners.add(listener);
    }

    public void removeOrientationListener(OrientationListener listener) {
        orientationListeners.remove(listener);
    }

    public void onConfigurationChanged(Configuration configuration) {
        // Any orientation but portrait, landscape included, is passed on as false.
        for (OrientationListener l : new ArrayList<>(orientationListeners)) {
            l.onOrientationChange(configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }
}
