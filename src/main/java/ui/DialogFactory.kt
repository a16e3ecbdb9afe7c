/*
 * Builds a cancelable alert with a translated title, message and one positive button, but does not
 * show it. The caller shows it and supplies open, which runs when the button is pressed, after
 * which AlertDialog dismisses the dialog.
 */
package ui

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import locale.Localizer

object DialogFactory {
    /**
     * Asks for the exact alarm permission; open runs on the positive button.
     */
    @JvmStatic
    fun createExactAlarmDialog(activity: Activity, open: () -> Unit): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(Localizer.translate("Alarm Clock"))
            .setMessage(Localizer.translate("Allow the app to set alarms, so that the alarm rings on time."))
            .setCancelable(true)
            .setPositiveButton(Localizer.translate("Open settings")) { _, _ -> open() }
            .create()
}
