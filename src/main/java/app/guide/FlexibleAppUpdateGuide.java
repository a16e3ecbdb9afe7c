/*
 * Offers a flexible in-app update at most once per remote release version. isUpdateNeeded compares
 * the release version code from preferences with the code last stored in OfferTracker.Store.
 * launch asks the update manager for an update. The callback stores the current release code,
 * which makes isUpdateNeeded return false for that release, and deactivates the guide unless it
 * was skipped.
 */
package app.guide;

import android.os.Build;

import k9.AppContext;

import n5.DebugLog;

import rs.lib.mp.RsError;

import prefs.OfferTracker;

import u9.Preferences;

public class FlexibleAppUpdateGuide extends DelayedLaunchGuide {

    public FlexibleAppUpdateGuide(GuideController controller) {
        super(controller);
    }

    private void onUpdateCallback(RsError error) {
        DebugLog.info("FlexibleAppUpdateGuide.UpdateSessionCallback(), error=" + error + ", myIsCancelled=" + skipped);
        // The code is stored before the skip check, so a skipped guide also counts as having
        // offered this release.
        OfferTracker.Store.save(AppContext.getInstance().getPreferences().getReleaseVersionCode());
        if (skipped) {
            return;
        }
        deactivate();
    }

    public static boolean isUpdateNeeded() {
        // Devices below Lollipop never get the offer, whatever the remote config says.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        Preferences remoteConfig = AppContext.getInstance().getPreferences();
        DebugLog.info("FlexibleAppUpdateGuide.need(), remoteConfig.isNewReleaseAvailable()=" + remoteConfig.isNewReleaseAvailable() + ", release_version_code=" + remoteConfig.getReleaseVersionCode());
        if (!remoteConfig.isNewReleaseAvailable()) {
            return false;
        }
        long remoteVersionCode = remoteConfig.getReleaseVersionCode();
        long lastOfferVersionCode = OfferTracker.Store.getLastVersion();
        DebugLog.info("FlexibleAppUpdateGuide.need(), lastOfferVersionCode=" + lastOfferVersionCode);
        // Example: remote code 120 and last offered 118 gives true. After the callback saves 120,
        // the same remote code gives false until a newer release appears.
        return lastOfferVersionCode != remoteVersionCode;
    }

    @Override
    protected void launch() {
        AppHost.get().getUpdateManager().requestUpdate(0, error -> onUpdateCallback(error));
    }
}
