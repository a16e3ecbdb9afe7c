/*
 * Presents newly added landscapes, either directly through a LandscapeDiscoveryGuide or first
 * through a welcome dialog when showDialog is set. In the dialog path the Try button stays
 * disabled until NewLandscapeViewModel delivers items. onShow finds the view model of the
 * container fragment and subscribes to its items and selection. Picking an item, pressing Try or
 * cancelling sets landscapeCode and needsRefresh, then calls openNewLandscapes. Dismissal removes
 * the fragment, unsubscribes and deactivates the guide. openNewLandscapes switches to "#home" if
 * needed and activates a discovery guide, which marks the landscapes as notified when its
 * landscapeSignal fires.
 */
package app.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import collections.ListUtils;

import showcase.ItemGroup;
import catalog.LandscapeItem;

import java.util.List;

import platform.Analytics;
import core.Callback;
import log.Logger;
import m6.RuntimeFlags;

import n5.DebugLog;

import rs.lib.mp.event.EventListener;

import k9.AppContext;

import util.ObjectUtils;

import locale.Localizer;

import yo.app.R;
import yo.lib.model.LocationLandscapeUtil;

public class NewLandscapesGuide extends DelayedLaunchGuide {
    public boolean showDialog = false;
    /**
     * When true, an empty item list just closes the dialog, without first passing false to
     * ObjectUtils.require.
     */
    public boolean silent;
    /**
     * The dialog is dismissed first. The group whose id equals the item's id then decides the
     * scroll flag: a group id of "newww" gives scrollToMiddle true, and any other gives false.
     */
    private EventListener<LandscapeItem> selectionListener = new EventListener<LandscapeItem>() {
        @Override
        public void onEvent(LandscapeItem item) {
            dialog.dismiss();
            landscapeCode = item.landscapeCode;
            String id = item.id;
            ItemGroup group = ListUtils.find(viewModel.items.get(), new ListUtils.Matcher<ItemGroup>() {
                @Override
                protected boolean matches() {
                    return ((ItemGroup) value).id.equals(id);
                }
            });
            needsRefresh = group.id.equals("newww");
            openNewLandscapes();
        }
    };
    private EventListener<List<ItemGroup>> itemsListener = new EventListener<List<ItemGroup>>() {
        @Override
        public void onEvent(List<ItemGroup> items) {
            if (!silent) {
                // An empty list is a required failure here unless silent is set. Either way the
                // dialog then closes.
                ObjectUtils.require(!items.isEmpty(), "No new items found");
            }
            if (items.isEmpty()) {
                dialog.dismiss();
                return;
            }
            // A non-empty list makes Try visible and enabled.
            tryButton.setVisibility(View.VISIBLE);
            tryButton.setEnabled(true);
        }
    };
    private Button tryButton;
    private String landscapeCode;
    private Dialog dialog;
    private NewLandscapeViewModel viewModel;
    private boolean needsRefresh;

    public NewLandscapesGuide(GuideController controller) {
        super(controller);
    }

    /**
     * Try always opens the default landscape with needsRefresh true, and then closes the dialog.
     */
    private void onTryClicked(Dialog dialog, View v) {
        loadSelection();
        dialog.dismiss();
    }

    /**
     * After a skip, this does nothing, because onFinish already cancels the dialog. Otherwise it
     * removes the container fragment, unsubscribes both listeners and deactivates the guide.
     */
    private void onDialogDismissed(FragmentManager fm, DialogInterface dialog) {
        DebugLog.info("NewLandscapesGuide", "dialog.onDismiss(), isCancelled=%b", skipped);
        if (skipped) return;
        Fragment f = fm.findFragmentById(R.id.fragment_container);
        if (f != null) {
            fm.beginTransaction().remove(f).commit();
        }
        viewModel.newLandscape.removeListener(selectionListener);
        viewModel.items.removeListener(itemsListener);
        this.dialog = null;
        deactivate();
    }

    /**
     * Back or outside taps also open the default landscape, unless the guide was skipped.
     */
    private void onDialogCancelled(DialogInterface dialog) {
        if (skipped) return;
        loadSelection();
    }

    private void onDialogShown(Dialog dialog, DialogInterface d) {
        DebugLog.debug("NewLandscapesGuide, dialog.onShow()");
        // If the hosting activity is already destroyed, the error is reported and nothing is
        // subscribed.
        if (host.getHost().isDestroyed()) {
            Logger.report(new IllegalStateException("dialog.onShow() called after parent Activity destroyed"));
            return;
        }
        FragmentManager fm = host.getHost().getFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        // The view model is scoped to whichever fragment sits in fragment_container.
        viewModel = ViewModelProviders.of(fragment).get(NewLandscapeViewModel.class);

        viewModel.newLandscape.add(selectionListener);
        viewModel.items.add(itemsListener);

        // Items that loaded before subscribing are handled here. An empty list closes the dialog.
        List<ItemGroup> list = viewModel.items.get();
        if (list != null) {
            tryButton.setEnabled(true);
            if (list.isEmpty()) {
                dialog.dismiss();
            }
        }
    }

    private void loadSelection() {
        landscapeCode = viewModel.getDefaultLandscapeId();
        needsRefresh = true;
        openNewLandscapes();
    }

    private void openWelcomeDialog() {
        DebugLog.debug("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()");
        Analytics.logEvent("new_landscapes_open_intern_notif", null);
        var title = Localizer.localize("New landscapes added");
        Context context = host.getHost().getThemedContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.new_landscapes_dialog_layout, null);


        AlertDialog.Builder builder = new AlertDialog.Builder(host.getHost().getActivity());
        builder.setView(contentView)
                .setTitle(title)
                .setCancelable(true);
        var dialog = builder.create();

        this.tryButton = contentView.findViewById(R.id.ok_button);
        // Try stays disabled until items arrive, through either itemsListener or onDialogShown.
        tryButton.setEnabled(false);
        tryButton.setText(Localizer.localize("Try"));
        tryButton.setOnClickListener(v -> onTryClicked(dialog, v));
        var fm = host.getHost().getFragmentManager();
        // Without a fragment manager, debug builds throw. Other builds return before showing, so
        // the dismiss path that deactivates the guide never runs.
        if (fm == null) {
            if (RuntimeFlags.debug) {
                throw new IllegalStateException("FragmentManager null in NewLandscapesGuide");
            } else {
                DebugLog.warn("FragmentManager null in NewLandscapesGuide");
                return;
            }
        }
        dialog.setOnDismissListener(d -> onDialogDismissed(fm, d));
        dialog.setOnCancelListener(this::onDialogCancelled);
        dialog.setOnShowListener(d -> onDialogShown(dialog, d));

        // Kept so that onFinish can cancel the dialog and dismiss can clear it.
        this.dialog = dialog;
        dialog.show();
    }

    private void openNewLandscapes() {
        var appController = host.getHost().getAppController();
        // The switch to "#home" is posted to the app thread and skipped when the tutorial is
        // blocked. The discovery guide below is created at once, without waiting for the switch.
        if (!"#home".equals(AppContext.getInstance().getLocationManager().getLocationId())) {
            appController.getThreadController().post(new Callback() {
                @Override
                public void run() {
                    if (isTutorialBlocked()) {
                        return;
                    }
                    appController.atomicSelectLocation("#home", true);

                }
            });
        }
        LandscapeDiscoveryGuide guide = new LandscapeDiscoveryGuide(host);
        guide.title = Localizer.localize("New landscapes added");
        guide.scrollToLandscape = landscapeCode;
        guide.scrollToMiddle = needsRefresh;
        // addOnce means the landscapes are marked as notified only on the first signal, for the
        // location selected at that moment.
        guide.landscapeSignal.addOnce(new EventListener<Object>() {
            @Override
            public void onEvent(Object e) {
                LocationLandscapeUtil.markAllLandscapesNotified(AppContext.getInstance().getLocationManager().getLocationId());
            }
        });
        // The discovery guide is activated directly, not through startGuide, so it does not
        // replace the controller's current guide.
        guide.launchImmediately = true;
        guide.activate();
    }

    @Override
    protected void launch() {
        DebugLog.debug("NewLandscapesGuide.launch(), this.instant=" + this.launchImmediately);
        DebugLog.debug("log...\n" + this.log);
        // showDialog is false by default, so the landscapes open directly. GuideController sets it
        // for a pending notification.
        if (!showDialog) {
            openNewLandscapes();
        } else {
            openWelcomeDialog();
        }
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        DebugLog.debug("NewLandscapesGuide.doFinish(), myDialog=" + this.dialog);
        if (this.dialog != null) {
            // The show listener is removed first, so a dialog that has not shown yet does not
            // subscribe to the view model after the guide has finished.
            this.dialog.setOnShowListener(null);
            this.dialog.cancel();
        }

        if (this.viewModel != null) {
            // Passes the skip state on so that the view model can finish its own work.
            this.viewModel.onGuideFinish(this.isSkipped());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.debug("NewLandscapesGuide.doStart()");
    }
}
