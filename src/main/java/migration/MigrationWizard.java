/*
 * Shows one localized yes/no dialog. Every way of closing it, whether OK, Cancel or Back, goes
 * through finish, which records the result and dispatches it on finished. dispose closes a dialog
 * that is still open without giving any answer.
 */
package migration;

import android.app.Activity;
import android.app.AlertDialog;

import events.EventSignal;
import locale.Localizer;

/**
 * Asks the user whether to move the files older versions kept in the shared storage; finished
 * carries the answer.
 */
public class MigrationWizard {
    public enum Result { OK, CANCEL }

    public enum Mode { MIGRATION }

    public final EventSignal<Result> finished = new EventSignal<>();
    private final Activity activity;
    private AlertDialog dialog;
    private Result result;

    public MigrationWizard(Activity activity, Object settings) {
        this.activity = activity;
    }

    public void start(Mode mode) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(Localizer.localize("Storage"))
                .setMessage(Localizer.localize("Move your landscapes and photos to the app's storage?"))
                .setCancelable(true)
                .setPositiveButton(Localizer.localize("OK"), (d, which) -> finish(Result.OK))
                .setNegativeButton(Localizer.localize("Cancel"), (d, which) -> finish(Result.CANCEL))
                .setOnCancelListener(d -> finish(Result.CANCEL))
                .create();
        dialog.show();
    }

    /**
     * dialog is cleared first so that a later dispose does not dismiss a dialog already closed.
     * result is stored before the dispatch so that listeners calling getResultValue see this
     * answer.
     */
    private void finish(Result result) {
        dialog = null;
        this.result = result;
        finished.dispatch(result);
    }

    /**
     * Whether the wizard may be offered again: only when it was not accepted.
     */
    public boolean getResultValue() {
        // Also true before any answer, since result is then null.
        return result != Result.OK;
    }

    public void dispose() {
        // A null dialog means it was never shown or was already answered, and nothing happens.
        if (dialog != null) {
            // With the cancel listener removed, closing the dialog here never dispatches CANCEL.
            dialog.setOnCancelListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }
}
