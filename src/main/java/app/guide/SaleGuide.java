/*
 * Shows a sale offer for the full version. When StoreSupport's store is available, launch opens
 * the Play Store page directly. Otherwise it builds a dialog from localized strings, a sale
 * percent read from preferences, and an image chosen by percent and language. The button and the
 * image open the store. Cancelling the dialog is the only path that calls onSkipSale, which can
 * reschedule the offer in KeyValueStorage and deactivates the guide. Every close, cancel included,
 * reports the dismissal to AppHost.
 */
package app.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import k9.AppContext;

import n5.DebugLog;

import text.TextUtil;

import prefs.KeyValueStorage;
import prefs.OfferTracker;

import locale.Localizer;

import store.StoreSupport;

import yo.app.R;

import offer.OfferIntents;

public class SaleGuide extends DelayedLaunchGuide {
    /**
     * Mirrors the dialog checkbox. It is captured on image click, cancel and dismiss, and only
     * onSkipSale reads it.
     */
    private boolean remindMeLater = false;

    public SaleGuide(GuideController controller) {
        super(controller);
    }

    private void onGetVersionClicked(Dialog dialog, View view) {
        openStorePage();
        dialog.dismiss();
    }

    /**
     * Unlike the get-version button, the image click also captures the checkbox state.
     */
    private void onImageClicked(CheckBox check, Dialog dialog, View view) {
        remindMeLater = check.isChecked();
        openStorePage();
        dialog.dismiss();
    }

    /**
     * A cancel comes from back or from a touch outside the dialog (both are enabled below).
     * Cancelling then dismisses the dialog, so onDismissed runs afterwards as well.
     */
    private void onCancelled(CheckBox check, DialogInterface di) {
        remindMeLater = check.isChecked();
        onSkipSale();
    }

    /**
     * Runs on every close, after a cancel too. It does not deactivate the guide.
     */
    private void onDismissed(CheckBox check, DialogInterface di) {
        remindMeLater = check.isChecked();
        AppHost.get().onDialogDismissed();
    }

    private void onSkipSale() {
        DebugLog.info("skipped, remindMe=" + remindMeLater);
        if (remindMeLater) {
            // schedule the next offer and double the interval for the one after it
            long now = OfferTracker.now();
            long offsetInterval = KeyValueStorage.getLong("sale");
            KeyValueStorage.setLong("sale", offsetInterval * 2);
            KeyValueStorage.setTime("sale", now + offsetInterval);
        }
        deactivate();
    }

    private void openStorePage() {
        OfferIntents.openStore(AppHost.get().getActivity());
    }

    private void showSaleDialog() {
        // The stored sale entry is cleared and its time set to -1 before the dialog is built.
        // onSkipSale may later set a new time.
        KeyValueStorage.remove("sale");
        KeyValueStorage.setTime("sale", -1);
        LayoutInflater inflater = LayoutInflater.from(getMainActivity());
        View rootView = inflater.inflate(R.layout.sale_dialog_layout, null);
        long preferenceSalePercent = AppContext.get().getPreferences().getSalePercent();
        TextView nameView = rootView.findViewById(R.id.name);
        nameView.setText("Skyview - " + Localizer.localize("Full Version"));

        TextView saleView = rootView.findViewById(R.id.sale);
        String saleText = Localizer.localizeFormat("Sale! {0}% off", "" + preferenceSalePercent);
        saleView.setText(saleText);

        TextView summaryView = rootView.findViewById(R.id.summary);
        // findLocalized returns null when no translation exists. In that case the summary is the
        // two-line text; otherwise it is three bulleted lines.
        String localizedSummary = Localizer.findLocalized("Forecast in notification area");
        String englishSummaryText =
                Localizer.localize("No ads, no limitations, all landscapes available") +
                        "\n- " + Localizer.localize("Forecast in notification area");
        String translatedSummaryText = localizedSummary == null ? englishSummaryText :
                "- " + Localizer.localize("No advertising") +
                        "\n- " + Localizer.localize("All landscapes available") +
                        "\n- " + Localizer.localize("Forecast in notification area");
        summaryView.setText(translatedSummaryText);
        CheckBox checkBox = rootView.findViewById(R.id.alert_checkbox);
        checkBox.setVisibility(View.VISIBLE);
        // The checkbox starts checked, so closing without touching it counts as remind me later.
        checkBox.setChecked(true);
        checkBox.setText(Localizer.localize("Remind Me Later"));
        AlertDialog.Builder builder = new AlertDialog.Builder(getAppState().getActivity());
        builder.setView(rootView).setCancelable(true);
        Dialog dialog = builder.create();

        Button getVersionButton = rootView.findViewById(R.id.add_button);
        getVersionButton.setText(Localizer.localize("Get Full Version"));
        getVersionButton.setOnClickListener(view -> SaleGuide.this.onGetVersionClicked(dialog, view));

        ImageView imageView = rootView.findViewById(R.id.image);
        imageView.setOnClickListener(view -> SaleGuide.this.onImageClicked(checkBox, dialog, view));
        // The image path ends in sale<percent>/<language>.png. For example, percent 50 with
        // language de gives sale50/de.png.
        String imageUrl = "http://skyview.example/img/forever/sale" + preferenceSalePercent;
        String localization = Localizer.getLanguage();
        localization = Localizer.resolveLanguage(localization);
        // Ukrainian uses the Russian image.
        if ("uk".equals(localization)) {
            localization = "ru";
        }

        String iso = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr";
        String[] localizations = iso.split(",");
        // Any language outside this list falls back to en. For example, nl loads the en image.
        if (!TextUtil.INSTANCE.contains(localizations, localization)) {
            localization = "en";
        }

        imageUrl = imageUrl + "/" + localization + ".png";
        // The launcher icon is shown while the image loads, and the image is scaled to fit the
        // view.
        Picasso.get().load(imageUrl).fit().placeholder(R.mipmap.ic_launcher).into(imageView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(dialogInterface -> SaleGuide.this.onCancelled(checkBox, dialogInterface));
        dialog.setOnDismissListener(dialogInterface -> SaleGuide.this.onDismissed(checkBox, dialogInterface));
        // Paired with onDialogDismissed in onDismissed.
        AppHost.get().onDialogShown();
        dialog.show();
    }

    private void showSaleDialogIfNeeded() {
        // When the store is available, no dialog is shown and the store page opens directly.
        if (StoreSupport.INSTANCE.getStore().isAvailable()) {
            OfferIntents.openPlayStore(AppHost.get().getContext(), true);
            return;
        }
        showSaleDialog();
    }

    @Override
    protected void launch() {
        showSaleDialogIfNeeded();
    }
}
