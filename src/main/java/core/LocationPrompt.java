/*
 * Shows a dialog explaining a location request, where Allow asks the system for fine or background
 * location. Every ending sets result and dispatches changeEvent once, and dispose closes a dialog
 * still open without reporting anything.
 */
package core;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import app.main.MainFragment;
import events.EventSignal;
import locale.Localizer;
import permissions.PermissionCallback;

/**
 * Asks the user for a location permission: a dialog with the message, then the system request.
 * result is whether the prompt may be shown again; changeEvent is dispatched once it is known.
 */
public class LocationPrompt {
    public static final int FOREGROUND = 1;
    public static final int BACKGROUND = 2;
    public final EventSignal<Object> changeEvent = new EventSignal<>();
    public boolean result = true;
    private final MainFragment fragment;
    private final int kind;
    private String message;
    private boolean cancellable;
    private AlertDialog dialog;

    public LocationPrompt(MainFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public void show() {
        // No gives result false, so the prompt is not shown again, while cancelling with back or a
        // touch outside gives true.
        dialog = new AlertDialog.Builder(fragment.requireActivity())
                .setMessage(message)
                .setCancelable(cancellable)
                .setPositiveButton(Localizer.localize("Allow"), (d, which) -> requestPermission())
                .setNegativeButton(Localizer.localize("No"), (d, which) -> finish(false))
                .setOnCancelListener(d -> finish(true))
                .create();
        dialog.show();
    }

    private void requestPermission() {
        // BACKGROUND asks for ACCESS_BACKGROUND_LOCATION; any other kind, FOREGROUND included,
        // asks for fine location.
        String permission = kind == BACKGROUND ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION;
        fragment.requestPermissions(new String[]{permission}, new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                // A denial, or an empty result as when the request is interrupted, keeps result
                // true so the prompt may be asked again; a grant sets it false.
                finish(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED);
            }
        });
    }

    private void finish(boolean askAgain) {
        dialog = null;
        result = askAgain;
        changeEvent.dispatch(null);
    }

    public void dispose() {
        if (dialog != null) {
            // With the cancel listener removed, nothing left on the dialog calls finish, so
            // disposing reports no result.
            dialog.setOnCancelListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }
}
