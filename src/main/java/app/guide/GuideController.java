/*
 * Picks the single guide, such as a tutorial, dialog or promo, that the main screen starts with,
 * and tracks it as currentGuide. startFirstGuide walks a fixed priority chain and starts at most
 * one guide before returning. Only the consent form can appear in addition to that guide.
 * startGuide makes a guide current and activates it, after marking any previous one as skipped.
 * Listener fields chain the intro tutorials in order: location search, then time swipe, then
 * inspector, then landscape discovery. Finished guides come back through removeGuide, which clears
 * currentGuide on the main thread, and only if that guide is still the current one.
 */
package app.guide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import app.main.MainFragment;
import yo.activity.MainActivity;

import app.time.DateFormatter;

import java.util.HashMap;

import k9.AppContext;

import config.Config;
import n5.DebugLog;
import core.ThreadManager;

import location.AppSettings;
import location.LocationInfo;
import location.LocationLookup;

import progress.ProgressController;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import features.Features;
import settings.Notifications;
import settings.Promos;
import settings.Reminders;
import settings.Settings;
import settings.Subscriptions;

import platform.DeviceUtils;
import platform.NetworkUtils;

import locale.Localizer;

import platform.Analytics;
import m6.RuntimeFlags;

import landscape.LandscapeSupport;

import yo.app.R;
import yo.lib.model.LocationLandscapeUtil;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

public class GuideController {
    private final MainFragment host;
    /**
     * This is the only guide the controller tracks. startGuide sets it, and cancelCurrentGuide,
     * onGuideFinished and inspectorDoneListener clear it.
     */
    private TutorialGuide currentGuide;
    /**
     * Makes startFirstGuide single-use for each controller.
     */
    private boolean firstGuideStarted;

    public GuideController(MainFragment host) {
        this.host = host;
        AppHost.get().setFragment(host);
    }

    public MainFragment getFragment() {
        return host;
    }

    public MainFragment getMainFragment() {
        return host;
    }

    public MainActivity getActivity() {
        return (MainActivity) host.requireActivity();
    }

    public void startFirstGuide() {
        // A second call throws instead of starting a second chain of guides.
        if (firstGuideStarted) {
            throw new IllegalStateException("startFirstGuide() called for the second time");
        }
        firstGuideStarted = true;
        // When the app controller's controller already reports isReady, no guide starts at all.
        if (host.getAppController().getController().isReady()) return;
        AppSettings settings = AppContext.getInstance().getLocationManager();
        // Picking a location comes before the guidesDisabled check, so it runs even when guides
        // are disabled.
        if (settings.getLocationId() == null) {
            TutorialGuide guide = new InitialLocationSearchGuide(this);
            // When the search ends without being skipped, firstRunListener continues with the
            // time-swipe tutorial.
            guide.listeners.add(firstRunListener);
            startGuide(guide);
            return;
        }
        if (Config.guidesDisabled) {
            return;
        }
        if (!Settings.hasSeenIntro()) {
            TutorialGuide guide = new TimeSwipeTutorial(this);
            guide.listeners.add(inspectorListener);
            startGuide(guide);
            return;
        }
        // Users who are not premium and have not done the inspector get the swipe-down HUD
        // tutorial, started without the launch delay.
        if (!Subscriptions.isPremium() && !Settings.isInspectorDone()) {
            LocationSetupGuide guide = new LocationSetupGuide(this);
            guide.setMode(TutorialHudSwipeController.SWIPE_DOWN_MODE);
            guide.launchImmediately = true;
            startGuide(guide);
            return;
        }
        // The tutorialStarted flag is shared with inspectorListener, so the inspector tutorial is
        // created at most once for each controller.
        if (!Settings.hasSeenInspectorTutorial() && !Features.isInspectorLocked()) {
            if (tutorialStarted) {
                DebugLog.warn("Inspector Tutorial was already started");
                return;
            }
            tutorialStarted = true;
            TutorialGuide guide = new InspectorTutorialGuide(this);
            guide.listeners.add(inspectorDoneListener);
            startGuide(guide);
            return;
        }
        // The consent form has no return after it, so the chain continues and another guide may
        // start while the form is shown.
        if (AppContext.getInstance().getPrefs().isEnabled("support_gdpr")) {
            ProgressController cm = host.getAppController().getProgressController();
            if (cm != null && cm.isConsentRequired()) {
                cm.showConsentForm(host);
            }
        }

        String id = settings.getResolvedLocationId();
        LocationInfo info = LocationLookup.find(id);
        boolean isMorning = info.isDaylight(DateFormatter.getLocalDate(info.getTimeZone()), 4);
        boolean isEasterEggHunt = isMorning && Settings.isFirstDay();
        // The egg hunt starts only on a morning of the first day, and only while the current
        // landscape's info.eggHunt flag is false.
        if (isEasterEggHunt && !host.getAppController().getView().screen.getLandscapeContext().info.eggHunt) {
            startGuide(new EasterEggHuntDialog(this));
            return;
        }

        boolean hasNewLandscapes = LocationLandscapeUtil.findLandscapesToNotifyAbout(id).length != 0;
        // When notifications are off, every landscape is marked as notified, so this branch does
        // not fire again for the same landscapes.
        if (hasNewLandscapes) {
            if (Notifications.canNotify()) {
                startGuide(new NewLandscapesGuide(this));
                return;
            } else {
                LocationLandscapeUtil.markAllLandscapesNotified(id);
            }
        }

        boolean hasPendingNewLandscapes = Settings.getBoolean("new_landscapes_notification_pending", false);
        // Here the pending flag is cleared only when notifications are off. When they are allowed
        // it stays set and the dialog variant is started.
        if (hasPendingNewLandscapes) {
            if (Notifications.canNotify()) {
                NewLandscapesGuide guide = new NewLandscapesGuide(this);
                guide.showDialog = true;
                startGuide(guide);
                return;
            } else {
                Settings.putBoolean("new_landscapes_notification_pending", false);
            }
        }

        if (!Settings.hasSeenWelcome() && !Settings.isMigrationDone()) {
            startGuide(new LandscapeDiscoveryGuide(this));
            return;
        }

        // The analytics event is logged each time this point is reached, whether or not the
        // warning is then shown.
        boolean isExternalStorage = NetworkUtils.isExternalStorageMounted(host.getContext());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", Boolean.toString(isExternalStorage));
        Analytics.logEvent("externalStorage", params);
        if (Settings.isExternalStorageWarningEnabled() && isExternalStorage) {
            startGuide(new ExternalStorageGuide(this));
            return;
        }
        // If any one of these holds, the promo and update chain below runs and always returns.
        // Otherwise the default LocationSetupGuide at the end starts. For example, a non-beta user
        // at launch 10 enters the block, while a user at launch 20 with all four settings false
        // falls through.
        if ((Settings.isFreshInstall() && Settings.isNotRated()) || Settings.isInspectorDone() || Settings.hasSeenRateDialog() || (Settings.getLaunchCount() < 15 && !RuntimeFlags.isBeta)) {
            long now = DateFormatter.now();
            long lastReminderTime = Reminders.getLastReminder();
            // This is true only when the last reminder is less than 60000 ms (one minute) old and
            // isToday still reports it as not today.
            boolean reminderShown = !DateFormatter.isToday(lastReminderTime) && now - lastReminderTime < 60000;
            boolean isPromoEnabled = LandscapeSupport.isEnabled;
            // The rating request needs landscape support turned off but available, promos
            // supported, at least 25 launches, and reminderShown to be false.
            if (!isPromoEnabled && Promos.isSupported() && LandscapeSupport.isAvailable() && Settings.getLaunchCount() >= 25 && !reminderShown) {
                startGuide(new PromoGuide(host, this));
                return;
            }
            if (tryStartUpdateGuide()) {
                return;
            }

            boolean isNight = info.isNight(DateFormatter.now());
            if (!Settings.hasSeenPhotoGuide()) {
                long t = Promos.getTime("photoLandscape");
                // Promos.getTime returns -1 when no threshold is set. Otherwise the guide shows
                // once the launch count reaches the threshold, and only at night at the location.
                if (t != -1 && Settings.getLaunchCount() >= t && isNight) {
                    startGuide(new PhotoLandscapeGuide(this));
                    return;
                }
            }

            long saleDiscount = AppContext.get().getPrefs().getValue();
            boolean isSaleOffer = saleDiscount > 0 && LandscapeSupport.manager.get().hasAny();

            if (isSaleOffer) {
                now = DateFormatter.now();
                long lastCheckTime = Promos.getSaleCheckTime();
                // The sale window is reset when it has never been checked (0) or when 2592000000
                // ms have passed. For example, a check on day 1 has expired by day 32. A reset
                // saves the time, sets the "sale" counter to 0 and its limit to 4.
                boolean uninitialized = lastCheckTime == 0;
                // 30 days
                boolean expired = lastCheckTime + 2592000000L < now;
                if (uninitialized || expired) {
                    Promos.saveLastShown(now);
                    Promos.setCounter("sale", 0);
                    Promos.setCounterLimit("sale", 4);
                }
                long saleT = Promos.getTime("sale");
                if (saleT != -1 && Settings.getLaunchCount() >= saleT) {
                    startGuide(new SaleGuide(this));
                    return;
                }
            }

            // From here the options are tried in a fixed order: background location, alarm,
            // temperature notification, exact alarm, migration, flexible update, random landscape,
            // then report weather. The first that applies wins.
            if (BackgroundLocationGuide.canShowBackgroundLocation(host.getActivity())) {
                startGuide(new BackgroundLocationGuide(this));
                return;
            }

            boolean showAlarmGuide = AlarmClockGuide.shouldShowAlarmGuide(host.getContext());
            if (showAlarmGuide) {
                startGuide(new AlarmClockGuide(this));
                return;
            }

            long t = Promos.getTime("temperatureNotificationMissing");
            if (TemperatureNotificationItem.shouldShow() && t != -1 && Settings.getLaunchCount() >= t) {
                startGuide(new TemperatureNotificationItem(this));
                return;
            }
            // When DeviceUtils.hasFeature is false, ExactAlarmItem starts without the launch
            // delay.
            if (!DeviceUtils.hasFeature(host.requireContext())) {
                DelayedLaunchGuide item = new ExactAlarmItem(this);
                item.launchImmediately = true;
                startGuide(item);
                return;
            }
            if (MigrationGuide.canShowMigration(host.getActivity())) {
                startGuide(new MigrationGuide(this));
                return;
            }

            if (host.getUpdateController() != null && FlexibleAppUpdateGuide.isUpdateNeeded()) {
                TutorialGuide item = new FlexibleAppUpdateGuide(this);
                startGuide(item);
                return;
            }

            if (Settings.getVersionCode() < 768 && !Promos.isWidgetAvailable()) {
                startGuide(new RandomLandscapeItem(this));
                return;
            }

            // This is the last option. The return that follows ends the method even when nothing
            // was started here, so LocationSetupGuide is never reached from this block.
            if (!Promos.isShown("reportWeatherButton")) {
                startGuide(new ReportWeatherGuide(this));
            }

            return;
        }
        // The default choice runs LocationSetupGuide in its default mode.
        startGuide(new LocationSetupGuide(this));
    }

    public TutorialGuide getCurrentGuide() {
        return currentGuide;
    }

    /**
     * Disposes the guide without marking it skipped, then forgets it.
     */
    public void cancelCurrentGuide() {
        if (currentGuide != null) {
            currentGuide.dispose();
            currentGuide = null;
        }
    }

    public MainFragment getHost() {
        return host;
    }

    void onGuideFinished(TutorialGuide guide) {
        // A guide that was already replaced does not clear the newer current guide.
        if (currentGuide != guide) {
            return;
        }
        currentGuide = null;
    }

    /**
     * A finished guide stays current while its listeners run (they may hand on from it); it is let
     * go once they have.
     */
    void removeGuide(TutorialGuide guide) {
        ThreadManager.instance.getMainThreadController().post(() -> {
            onGuideFinished(guide);
            return Unit.INSTANCE;
        });
    }

    /**
     * The dialog's positive button selects the given landscape through the app controller.
     */
    public void showOpenDialog(String title, String text, String landscapeId) {
        AlertDialog.Builder b = new AlertDialog.Builder(host.getActivity());
        b.setTitle(title).setMessage(text)
                .setCancelable(true)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(Localizer.localize("Open"), (dialog, which) -> openPage(landscapeId, dialog, which));
        b.create().show();
    }

    public void showUpdateDialog(String notificationTitle) {
        String title = Localizer.localize("You need to update YoWindow");
        AlertDialog.Builder b = new AlertDialog.Builder(host.getActivity());
        // The given title is used as the dialog title, and the localized text as the message.
        b.setMessage(title).setCancelable(true).setIcon(R.mipmap.ic_launcher)
                .setTitle(notificationTitle).setPositiveButton(Localizer.localize("Update"), this::openStore);
        b.create().show();
    }

    private void openPage(String landscapeId, DialogInterface dialog, int which) {
        host.getAppController().selectLandscape(landscapeId, false);
    }

    private void openStore(DialogInterface dialog, int which) {
        host.openPlayStore();
    }

    /**
     * A checked box means show again, so an unchecked box at OK hides the warning.
     */
    private static void saveWarningPreference(CheckBox cb, DialogInterface dialog, int which) {
        Settings.setWarningHidden(!cb.isChecked());
    }

    public void startGuide(TutorialGuide guide) {
        DebugLog.debug("GuideController", "startGuide: %s", guide);
        // The old guide is only marked skipped, not disposed, before it is replaced.
        if (currentGuide != null) {
            DebugLog.error("startGuide(), myCurrentGuide is not null, value=" + currentGuide + ", cancelled");
            currentGuide.markSkipped();
        }
        currentGuide = guide;
        // currentGuide is set before activate, so if a guide finishes during activate,
        // onGuideFinished still sees it as current.
        currentGuide.activate();
    }

    /**
     * Starts the landscape update announcement once, until its promo id counts as shown, and only
     * while the stored version code is at most 1045. Returns true if it started.
     */
    private boolean tryStartUpdateGuide() {
        String promoId = "com.yowindow.ocean" + "-update";
        boolean update = !Promos.isShown(promoId)
                && Settings.getVersionCode() <= 1045;
        if (!update) return false;

        NewLandscapeItem guide = new NewLandscapeItem(this, "com.yowindow.ocean", R.drawable.ocean_promo_512);
        guide.setCaptionText(Localizer.localize("Updated"));
        guide.setTitle(Localizer.localize(LandscapeInfoCollection.get("com.yowindow.ocean").getManifest().getName()) + " - " + Localizer.localize("Updated"));
        guide.setSummary("\ud83d\udc33\u26f5\ud83d\udef3\ufe0f " + Localizer.localize("Fish and ships"));
        guide.setCurrentId(promoId);
        startGuide(guide);
        return true;
    }

    public static class PromoGuide extends DelayedLaunchGuide {
        /**
         * Holds the most recently built instance. A warning is logged when one exists that was not
         * yet disposed.
         */
        private static PromoGuide instance;
        private final MainFragment host;

        public PromoGuide(MainFragment host, GuideController controller) {
            super(controller);
            if (instance != null) {
                DebugLog.warn("ourInstance is not null");
            }
            instance = this;
            this.host = host;
        }

        @Override
        protected void launch() {
            // Deactivates right after requesting the rating, without waiting for the rating flow
            // to finish.
            host.getFiveStarController().requestRating();
            deactivate();
        }

        @Override
        protected void onDispose() {
            super.onDispose();
            instance = null;
        }
    }

    /**
     * Disposes the finished location search. Unless that search was skipped, it chains to the
     * time-swipe tutorial, with pendingStart set and inspectorListener attached.
     */
    private EventListener firstRunListener = new EventListener<TutorialGuide>() {
        @Override
        public void onEvent(TutorialGuide guide) {
            boolean canceled = guide.isSkipped();
            guide.dispose();
            if (canceled) return;
            if (!Config.guidesDisabled && !Settings.hasSeenIntro()) {
                TimeSwipeTutorial tutorial = new TimeSwipeTutorial(GuideController.this);
                tutorial.pendingStart = true;
                tutorial.listeners.add(inspectorListener);
                startGuide(tutorial);
            }
        }
    };

    private boolean tutorialStarted;

    /**
     * After the time-swipe tutorial, it starts the inspector tutorial, at most once, and otherwise
     * starts landscape discovery. A skipped tutorial ends the chain.
     */
    private EventListener inspectorListener = new EventListener<TutorialGuide>() {
        @Override
        public void onEvent(TutorialGuide guide) {
            boolean canceled = guide.isSkipped();
            guide.dispose();
            if (canceled) return;
            if (!Settings.hasSeenInspectorTutorial() && !Features.isInspectorLocked()) {
                if (tutorialStarted) {
                    DebugLog.warn("Inspector Turorial was already started");
                    return;
                }
                tutorialStarted = true;
                TutorialGuide inspectorGuide = new InspectorTutorialGuide(GuideController.this);
                inspectorGuide.listeners.add(inspectorDoneListener);
                startGuide(inspectorGuide);
                return;
            }
            if (!Settings.hasSeenWelcome() && !Settings.isMigrationDone()) {
                TutorialGuide discoveryGuide = new LandscapeDiscoveryGuide(GuideController.this);
                startGuide(discoveryGuide);
            }
        }
    };

    /**
     * Reads the skip state from currentGuide, not from the event argument, then disposes and
     * clears it itself. When currentGuide is already null, the tutorial counts as interrupted and
     * nothing follows.
     */
    private EventListener inspectorDoneListener = new EventListener<TutorialGuide>() {
        @Override
        public void onEvent(TutorialGuide guide) {
            if (currentGuide == null) {
                DebugLog.error("Inspector tutorial was interrupted");
                return;
            }
            boolean canceled = currentGuide.isSkipped();
            currentGuide.dispose();
            currentGuide = null;
            if (canceled) return;
            if (!Settings.hasSeenWelcome() && !Settings.isMigrationDone()) {
                TutorialGuide discoveryGuide = new LandscapeDiscoveryGuide(GuideController.this);
                startGuide(discoveryGuide);
            }
        }
    };

    /**
     * The guide deactivates as soon as the warning is shown, so it ends while the dialog is still
     * open.
     */
    private class ExternalStorageGuide extends DelayedLaunchGuide {

        public ExternalStorageGuide(GuideController controller) {
            super(controller);
        }

        @Override
        protected void launch() {
            showExternalStorageWarning();
            deactivate();
        }
    }

    private void showExternalStorageWarning() {
        View alertDialogView = View.inflate(host.getActivity(), R.layout.alert_check_box, null);
        CheckBox cb = alertDialogView.findViewById(R.id.alert_checkbox);
        // The checkbox starts checked. Only the OK button saves its state (unchecked hides the
        // warning); cancelling leaves the setting unchanged.
        cb.setChecked(true);
        String checkBoxMessage = Localizer.localize("Show again");
        cb.setText(checkBoxMessage);
        AlertDialog.Builder b = new AlertDialog.Builder(host.getActivity());
        String title = Localizer.localize("YoWindow installed on an external storage.");
        String message = Localizer.localize("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card).");
        b.setMessage(message).setView(alertDialogView).setCancelable(true)
                .setTitle(title).setPositiveButton("OK", (dialog, which) -> saveWarningPreference(cb, dialog, which));
        b.create().show();
    }

    /**
     * launch posts startInspector to the app state thread, which subscribes readyListener to the
     * inspector's onFinished and starts it. When the inspector finishes, the listener unsubscribes
     * and posts checkAndFinish to the main thread, which deactivates unless the guide was skipped
     * or blocked.
     */
    public static class InspectorTutorialGuide extends DelayedLaunchGuide {
        private static InspectorTutorialGuide instance = null;
        private EventListener readyListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // It returns before removing itself, so a blocked event leaves the listener
                // subscribed.
                if (isTutorialBlocked()) return;
                TutorialInspectorTouchController c = getAppState().getController().getInspector();
                c.onFinished.remove(this);
                ThreadManager.instance.getMainThreadController().post(()->checkAndFinish());
            }

            private Unit checkAndFinish() {
                if (skipped) return null;
                if (isTutorialBlocked()) return null;
                deactivate();
                return null;
            }
        };

        public InspectorTutorialGuide(GuideController controller) {
            super(controller);
            if (instance != null) {
                DebugLog.warn("ourInstance is not null");
            }
            instance = this;
        }

        @Override
        protected void launch() {
            getAppState().getThreadController().post(()->startInspector());
        }

        private Unit startInspector() {
            if (isTutorialBlocked()) return null;
            TutorialInspectorTouchController c = getAppState().getController().getInspector();
            c.onFinished.add(readyListener);
            c.start();
            return null;
        }

        @Override
        protected void onDispose() {
            super.onDispose();
            instance = null;
        }
    }

}
