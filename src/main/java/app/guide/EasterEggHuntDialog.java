/*
 * Shows the egg hunt welcome dialog as a delayed-launch guide and deactivates the guide once the
 * dialog goes away. launch hands showEggHuntDialog a callback, and the dialog's dismiss listener
 * runs it. Because of that, pressing Start, tapping the image or cancelling with the back key all
 * end the guide the same way. Before the dialog appears, an analytics event is logged and the egg
 * hunt flag is set on the landscape context info and saved.
 */
package app.guide;

import locale.Localizer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import platform.Analytics;

import app.core.AppController;

import app.context.ContextInfo;

import app.settings.ContextInfoStore;

import androidx.core.content.res.ResourcesCompat;

import yo.app.R;

/**
 * Welcome dialog of the Easter egg hunt.
 *
 */
public class EasterEggHuntDialog extends DelayedLaunchGuide {

    public EasterEggHuntDialog(GuideController host) {
        super(host);
    }

    private void onStartRequested() {
        deactivate();
    }

    /**
     * Both the Start button and the image only dismiss the dialog. The follow-up work lives in the
     * dismiss listener, so it runs once whichever way the dialog closes.
     */
    private static void onOkClicked(Dialog dialog, View view) { dialog.dismiss(); }
    private static void onImageClicked(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * onOk may be null, in which case dismissal has no follow-up.
     */
    private static void onDialogDismissed(Runnable onOk, DialogInterface dialog) {
        if (onOk != null)
            onOk.run();
    }

    @Override
    protected void launch() {
        showEggHuntDialog(() -> onStartRequested());
    }

    /**
     * Shows welcome to the egg hunt dialog
     *
     * @param onOk this callback is called after dialog is closed
     */
    public void showEggHuntDialog(Runnable onOk) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "welcome");
        Analytics.logEvent("eggHunt", params);

        AppController app = host.getFragment().getAppController();

        // The flag is set and saved before the dialog is shown, so it is stored even if the user
        // never presses Start.
        ContextInfo info = app.getView().screen.getLandscapeContext().info;
        info.eggHunt = true;
        ContextInfoStore.save(info);
        String title = Localizer.translate("Easter egg hunt");
        String message = Localizer.format("Try to find {0} eggs we have hidden in YoWindow", "15");

        View dialogView = LayoutInflater.from(host.getFragment().getActivity()).inflate(R.layout.new_feature_dialog_layout, null);
        ((TextView) dialogView.findViewById(R.id.title)).setText(title);
        ((TextView) dialogView.findViewById(R.id.summary)).setText(message);
        ((TextView) dialogView.findViewById(R.id.caption_text)).setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(app.getActivity());
        // The dialog is cancelable, so the back key also closes it and reaches the dismiss
        // listener. Touching outside is turned off further down.
        Dialog dialog = builder.setView(dialogView).setCancelable(true).create();

        Button okButton = dialogView.findViewById(R.id.ok_button);
        okButton.setText(Localizer.translate("Start"));
        okButton.setOnClickListener((View view) -> onOkClicked(dialog, view));

        ImageView image = dialogView.findViewById(R.id.image);
        image.setImageDrawable(ResourcesCompat.getDrawable(host.getFragment().getResources(),
                R.drawable.egg_hunt_512, null));

        image.setOnClickListener((View view) -> onImageClicked(dialog, view));

        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener((DialogInterface di) -> onDialogDismissed(onOk, di));
        dialog.show();
    }
}
