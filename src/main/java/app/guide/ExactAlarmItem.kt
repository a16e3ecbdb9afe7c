/*
 * Shows a dialog asking the user to allow exact alarms and ends the guide when that dialog closes.
 * launch checks the permission first: if exact alarms can already be scheduled, the guide
 * deactivates at once; otherwise the dialog is built and shown. Any dismissal of the dialog
 * deactivates the guide, and onDispose dismisses a dialog that is still open and clears the stored
 * reference.
 */
package app.guide

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import platform.AlarmUtils
import ui.DialogFactory

class ExactAlarmItem(controller: GuideController) : DelayedLaunchGuide(controller) {
    private var activeDialog: AlertDialog? = null

    init {
        launchImmediately = true
    }


    @SuppressLint("InlinedApi")
    private fun showExactAlarmDialog() {
        val activity = host.mainFragment.requireActivity()
        val d = DialogFactory.createExactAlarmDialog(activity) {
            // The schedule-exact-alarm settings action exists only from Android S, so on older
            // versions the accept callback throws IllegalStateException instead of starting the
            // activity.
            check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            activity.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM))
        }

        // Kept so onDispose can close the dialog if the guide is disposed while it is still
        // showing.
        activeDialog = d
        d.setOnDismissListener { onDialogDismissed(it) }
        d.show()
    }

    private fun onDialogDismissed(it: DialogInterface) {
        // Runs for every kind of dismissal, including after the settings screen was opened.
        deactivate()
    }

    override fun launch() {
        val context = host.mainFragment.requireContext()
        // When exact alarms are already allowed, no dialog is shown and the guide ends.
        if(AlarmUtils.canScheduleExactAlarms(context)) {
            deactivate()
            return
        }

        showExactAlarmDialog()
    }

    override fun onDispose() {
        activeDialog?.apply {
            dismiss()
            activeDialog = null
        }
    }
}
