/*
 * Shows a dialog when the temperature notification is enabled in the options but disabled by the
 * system, offering to open notification settings along with a "Remind Me Later" checkbox. launch
 * shows the dialog built by the companion's createDialog. On dismissal, the checkbox decides the
 * next reminder time, and then the callback deactivates the guide. shouldShow exposes the same
 * condition for deciding whether to offer this item.
 */
package app.guide

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import locale.Localizer
import options.AppOptions
import options.GuideOptions
import options.NotificationOptions
import platform.NetworkUtils
import yo.app.R

/**
 * Used to ask user to enable notifications if they were disabled previously
 */
class TemperatureNotificationItem(host: GuideController) : DelayedLaunchGuide(host) {
    override fun launch() {
        showDialog()
    }

    private fun showDialog() {
        // A missing activity throws IllegalStateException instead of skipping the dialog.
        val activity = host.mainFragment.activity ?: throw IllegalStateException("Required value was null.")
        val dialog = createDialog(activity) { deactivate() }.create()
        dialog.show()
    }

    companion object TemperatureNotificationDialogs {
        fun createDialog(activity: Activity, dismissed: ()->Unit): AlertDialog.Builder {
            val dialogView = View.inflate(activity, R.layout.alert_check_box, null)
            val checkBox = dialogView.findViewById<View?>(R.id.alert_checkbox) as CheckBox
            // Checked by default, so dismissing without touching it schedules another reminder.
            checkBox.isChecked = true
            checkBox.text = Localizer.translate("Remind Me Later")
            val title = Localizer.translate("Temperature is gone from the status bar.")
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(Localizer.translate("Cause: notifications were disabled for YoWindow.") + "\n                    \n" + Localizer.translate("Enable notifications to display the temperature."))
            builder.setTitle(title)
            builder.setIcon(R.mipmap.ic_launcher)
            builder.setCancelable(true)
            builder.setView(dialogView)
            // AlertDialog buttons dismiss the dialog after their handler runs, so the dismiss
            // listener also runs after the settings screen is opened.
            builder.setPositiveButton(Localizer.format("Open {0}", Localizer.translate("Notification Settings"))) { it: DialogInterface, which: Int -> onOpenSettings(activity, it, which) }

            builder.setOnDismissListener { onCheckboxDismissed(checkBox, dismissed, it) }
            return builder
        }

        private fun onOpenSettings(activity: Activity, it: DialogInterface, which: Int) {
            val notificationsEnabled = NetworkUtils.areNotificationsEnabled(activity)
            val isChannelEnabled = NetworkUtils.isChannelEnabled(activity, "prima")
            // App-wide settings open when notifications are off; otherwise the "prima" channel
            // settings open if that channel is off; otherwise app-wide settings open again.
            if (!notificationsEnabled) {
                NetworkUtils.openNotificationSettings(activity)
            } else if (!isChannelEnabled) {
                NetworkUtils.openChannelSettings(activity, "prima")
            } else {
                NetworkUtils.openNotificationSettings(activity)
            }
        }

        private fun onCheckboxDismissed(checkBox: CheckBox, dismissed: ()->Unit, it: DialogInterface) {
            if (checkBox.isChecked) {
                // The next time is now plus the old interval, and the stored interval doubles; for
                // example, with an old interval of 10, the next time is now+10 and the interval
                // becomes 20.
                val time = AppOptions.getCurrentTime()
                val old = GuideOptions.getInterval("temperatureNotificationMissing")
                GuideOptions.setInterval("temperatureNotificationMissing", old * 2)
                GuideOptions.setNextTime("temperatureNotificationMissing", time + old)
            } else {
                // Unchecking stores -1 as the next time instead of a future time.
                GuideOptions.setNextTime("temperatureNotificationMissing", -1L)
            }
            // The callback runs only after the options are written, on both branches.
            dismissed()
        }

        val isNotificationMissing: Boolean
            get() {
                // Both conditions must hold: the temperature notification is on in the options,
                // and the system has disabled it.
                return NotificationOptions.isTemperatureEnabled() && NotificationOptions.isDisabledBySystem()
            }

        @JvmStatic
        fun shouldShow(): Boolean {
            return isNotificationMissing
        }
    }
}
