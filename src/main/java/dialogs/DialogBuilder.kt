/*
 * Collects dialog settings; build() then posts show() to the fragment's view, which assembles the
 * AlertDialog from whatever was set by that time. On dismissal it clears the fragment's current
 * dialog if that is still this one, then runs onClose and dispatches dismissEvent.
 */
package dialogs

import android.app.AlertDialog
import android.content.DialogInterface
import app.main.MainFragment
import locale.Localizer
import rs.lib.mp.event.Signal

/**
 * An AlertDialog over the main fragment. build() shows it on the main thread's next turn, so the
 * setters called after build() still apply. The positive and negative buttons report a result
 * (codes 1 and 2); the neutral button runs its action and leaves the dialog open. While it shows,
 * it is the fragment's current dialog.
 */
class DialogBuilder(private val fragment: MainFragment, private val title: String, private var message: String?, private val type: Int) {
    private var showTitle = true
    private var positiveText: String? = null
    private var positiveVisible = true
    private var negativeVisible = true
    private var neutralText: String? = null
    private var neutralAction: (() -> Unit)? = null
    private var resultCallback: ((Result) -> Unit)? = null
    private var description: String? = null
    private var iconResId = 0
    private var trialDays = 0
    private var cancelable = true
    private var onCancelled: Runnable? = null
    private var onClose: (() -> Unit)? = null
    private val dismissEvent = Signal<Any>()
    /**
     * Assigned only in show(), so getDialog() throws until the posted show has run.
     */
    private lateinit var dialog: AlertDialog

    class Result(private val code: Int) {
        fun code(): Int = code
    }

    fun setShowTitle(value: Boolean) { showTitle = value }
    fun setMessage(value: String) { message = value }
    fun setPositiveText(value: String) { positiveText = value }
    fun setPositiveVisible(value: Boolean) { positiveVisible = value }
    fun setNegativeVisible(value: Boolean) { negativeVisible = value }
    fun setNeutralText(value: String) { neutralText = value }
    fun setNeutralAction(action: () -> Unit) { neutralAction = action }
    fun setResultCallback(callback: (Result) -> Unit) { resultCallback = callback }
    fun setDescription(value: String) { description = value }
    fun setIconResId(value: Int) { iconResId = value }
    fun setTrialDays(value: Int) { trialDays = value }
    fun setCancelable(value: Boolean) { cancelable = value }
    fun setOnCancelled(action: Runnable) { onCancelled = action }
    fun setOnClose(action: () -> Unit) { onClose = action }
    fun onDismissEvent(): Signal<Any> = dismissEvent
    fun getDialog(): AlertDialog = dialog

    fun build() {
        // Posting needs the fragment's view; requireView throws when the fragment has none.
        fragment.requireView().post { show() }
    }

    private fun show() {
        // With message "A", no description and trialDays 3, the text is "A", a blank line, then
        // the unlocked-days message; null parts are dropped.
        val builder = AlertDialog.Builder(fragment.requireContext())
            .setMessage(listOfNotNull(message, description, if (trialDays > 0) Localizer.messages.unlockedMessage(trialDays) else null).joinToString("\n\n"))
            .setCancelable(cancelable)
            .setOnCancelListener { onCancelled?.run() }
            .setOnDismissListener {
                // The identity check stops a newer dialog that has replaced this one from being
                // cleared as the current dialog.
                if (fragment.dialogController.currentDialog === dialog) fragment.dialogController.currentDialog = null
                onClose?.invoke()
                dismissEvent.dispatch(Unit)
            }
        if (showTitle) builder.setTitle(title)
        if (iconResId > 0) builder.setIcon(iconResId)
        // Without positiveText the button reads "OK"; both buttons report their code, and the
        // dialog then closes as AlertDialog buttons do.
        if (positiveVisible) builder.setPositiveButton(positiveText ?: "OK") { _, _ -> resultCallback?.invoke(Result(1)) }
        if (negativeVisible) builder.setNegativeButton("Cancel") { _, _ -> resultCallback?.invoke(Result(2)) }
        // The neutral button gets no listener here, because a builder listener would also close
        // the dialog.
        if (neutralText != null) builder.setNeutralButton(neutralText, null)
        dialog = builder.show()
        fragment.dialogController.currentDialog = dialog
        // Setting the listener on the shown button replaces the closing behaviour, so the dialog
        // stays open; getButton gives null when there is no neutral button.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setOnClickListener { neutralAction?.invoke() }
    }
}
