/*
 * Warns that alarms cannot ring and offers a button that opens the alarm settings.
 * shouldShowAlarmGuide decides whether to prompt, applying a 24-hour throttle through
 * Settings.alarmCheck. launch records the time in that setting and shows the dialog built by
 * createAlarmDialog, and closing that dialog deactivates the guide. The static builder can also be
 * used on its own, with or without a Skip button, and the caller attaches its own dismiss
 * handling.
 */
package app.guide;

import platform.NetworkUtils;

import locale.Localizer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import settings.Settings;

import app.time.DateFormatter;

import content.ContentQueries;

import yo.app.R;

public class AlarmClockGuide extends DelayedLaunchGuide {
    public AlarmClockGuide(GuideController controller) {
        super(controller);
    }

    /**
     * Returns the builder unshown, so callers can add listeners such as a dismiss handler before
     * creating the dialog.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static AlertDialog.Builder createAlarmDialog(Activity activity, boolean withSkipButton) {
        String title = Localizer.localize("Alarm Clock");
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setMessage(Localizer.localize("Alarm Clock is not able to ring.") + " " + Localizer.localize("Please, enable \"Alarm Clock\" notification"));
        b.setTitle(title);
        b.setIcon(R.drawable.ic_alarm_gray600_24dp);
        b.setCancelable(true);
        if (withSkipButton) {
            // The Skip handler is empty, but an AlertDialog button still closes the dialog, so any
            // dismiss listener the caller set still runs.
            b.setNegativeButton(Localizer.localize("Skip"), AlarmClockGuide::doNothing);
        }

        // The label names the app, and a click opens the system alarm settings through
        // NetworkUtils.
        b.setPositiveButton(
                Localizer.format("Open {0}", Localizer.getAppName()),
                (dialog, which) -> openAlarmSettings(activity, dialog, which)
        );
        return b;
    }

    private static void openAlarmSettings(Activity activity, DialogInterface dialog, int which) {
        NetworkUtils.openAlarmSettings(activity);
    }

    /**
     * This runs on every way the dialog closes: Skip, the open button, or back and outside taps,
     * since the dialog is cancelable.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        deactivate();
    }

    /**
     * Returns false below Q, when the query returns no rows, or when exact alarms and the "alarms"
     * app op are both allowed. Otherwise returns true if no stamp is set or the last one is at
     * least 86400000 ms (24 h) old.
     */
    public static boolean shouldShowAlarmGuide(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        var cursor = ContentQueries.query(context.getContentResolver(), null, null, null);
        boolean isApplicable = cursor.size() != 0;
        if (!isApplicable) {
            return false;
        }
        boolean isEnabled = NetworkUtils.isExactAlarmAllowed(context);
        boolean isChannelEnabled = NetworkUtils.isAppOpAllowed(context, "alarms");
        if (isEnabled && isChannelEnabled) {
            // Storing 0 means the next check that finds a missing permission passes the time test
            // at once, whether isUnset treats 0 as unset or the age is simply counted from 0.
            Settings.alarmCheck.set(0L);
            return false;
        }
        long now = DateFormatter.now();
        long checkTime = Settings.alarmCheck.get();
        // For example, with a stamp at 10:00 on day 1, a check at 09:59 on day 2 returns false and
        // a check at 10:00 on day 2 returns true.
        return DateFormatter.isUnset(checkTime) || (now - checkTime) >= 86400000L;
    }

    private void showAlarmDialog() {
        // The guide always passes true here, so the dialog it shows has a Skip button.
        AlertDialog.Builder b = createAlarmDialog(host.getHost().getActivity(), true);
        b.setOnDismissListener(this::onDialogDismissed);
        b.create().show();
    }

    @Override
    protected void launch() {
        // The stamp is written when the dialog is launched, so the 24-hour wait counts from the
        // showing and not from the check.
        long now = DateFormatter.now();
        Settings.alarmCheck.set(now);
        showAlarmDialog();
    }

    private static void doNothing(DialogInterface dialog, int which) {
        // we do nothing
    }
}
