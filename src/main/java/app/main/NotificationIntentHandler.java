/*
 * Acts on a tapped notification's intent inside the main fragment. It logs the notification type
 * and then takes the first action that applies: an update dialog when a newer version is required,
 * an open dialog when a landscape is named, or a guide, dialog or web page chosen by the type
 * string. detach nulls the fragment, so handleIntent must not run after it.
 */
package app.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.guide.EasterEggHuntDialog;
import app.guide.GuideController;
import app.guide.PhotoLandscapeGuide;
import app.guide.SaleGuide;

import java.util.HashMap;
import java.util.Map;

import platform.NetworkUtils;

import locale.Localizer;

import platform.Analytics;

import n5.DebugLog;

import util.ObjectUtils;

public class NotificationIntentHandler {
    /**
     * Type strings compared against the intent's type extra; a type that matches none of them does
     * nothing beyond the analytics event.
     */
    private static String photoLandscapeType = "photoLandscape";
    private static String easterEggType = "easterEggHunt";
    private static String urlType = "url";
    private MainFragment fragment;
    private static String saleType = "sale";

    public NotificationIntentHandler(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void detach() {
        this.fragment = null;
    }

    public void handleIntent(Intent intent) {
        String title = intent.getStringExtra(NotificationExtras.TITLE);
        String text = intent.getStringExtra(NotificationExtras.TEXT);
        String notificationType = intent.getStringExtra(NotificationExtras.TYPE);

        Map<String, String> params = new HashMap<>();
        params.put("id", notificationType);
        // Logged before any checks, so every handled intent is counted, including one with a null
        // type.
        Analytics.logEvent("notifications", params);

        int versionCode;
        try {
            // A missing or non-numeric extra throws NumberFormatException (parseInt of null does
            // too) and gives -1, meaning no version is required.
            versionCode = Integer.parseInt(intent.getStringExtra("versionCode"));
        } catch (NumberFormatException e) {
            DebugLog.logException(e);
            versionCode = -1;
        }

        boolean updateNeeded = false;
        if (versionCode != -1) {
            int installedVersion = NetworkUtils.getInstalledVersionCode(fragment.getActivity());
            // An update is needed only when the installed code is lower: installed 500 with
            // required 510 shows the update dialog, and nothing else runs.
            if (installedVersion < versionCode) {
                updateNeeded = true;
            }
        }

        GuideController guideController = fragment.getGuideController();

        if (updateNeeded) {
            guideController.showUpdateDialog(title);
            return;
        }

        // A landscape extra takes precedence over the type.
        String landscapeId = intent.getStringExtra("landscape");
        if(landscapeId != null) {
            guideController.showOpenDialog(title, text, landscapeId);
            return;
        }

        if(notificationType != null) {
            if (ObjectUtils.equal(notificationType, photoLandscapeType)) {
                PhotoLandscapeGuide guide = new PhotoLandscapeGuide(guideController);
                guide.launchImmediately = true;
                guide.activate();
            } else if (ObjectUtils.equal(notificationType, saleType)) {
                SaleGuide guide = new SaleGuide(guideController);
                guide.launchImmediately = true;
                guide.activate();
            } else if(ObjectUtils.equal(notificationType, easterEggType)) {
                EasterEggHuntDialog dialog = new EasterEggHuntDialog(guideController);
                dialog.launchImmediately = true;
                dialog.activate();
            } else if(ObjectUtils.equal(notificationType, urlType)) {
                String url = intent.getStringExtra("url");
                // A url notification without a url does nothing.
                if(url == null) return;
                
                Activity hostActivity = fragment.getActivity();
                Uri uri = Uri.parse(url);
                Intent shareIntent = new Intent(Intent.ACTION_VIEW, uri);
                // If no app can open the url, a localized "Error" toast is shown; any other
                // failure is only logged.
                try {
                    hostActivity.startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(hostActivity, Localizer.translate("Error"), Toast.LENGTH_SHORT).show();
                } catch(Exception e) {
                    DebugLog.logException(e);
                }
            }
        }
    }
}
