/*
 * Invites the user to add their own photo as a landscape. launch logs an analytics event, sets the
 * photoLandscape flag to -1 and shows a dialog with a remind-me checkbox. Add or an image tap
 * starts a LandscapeDiscoveryGuide; its event deactivates this guide, and counts as a skip when no
 * landscape was selected. Cancelling the dialog also goes through onSkipped, which pushes the next
 * reminder later when remind-me is checked. myIsRemindMe carries the checkbox state from the
 * dialog callbacks to onSkipped.
 */
package app.guide;

import app.landscape.GuideType;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import platform.Analytics;

import n5.DebugLog;

import rs.lib.mp.event.EventListener;

import options.Clock;
import options.FlagStore;

import locale.Localizer;

import androidx.core.content.res.ResourcesCompat;

import yo.app.R;

public class PhotoLandscapeGuide extends DelayedLaunchGuide {
	private boolean myIsRemindMe = false;
	private LandscapeDiscoveryGuide myDiscoveryGuide;

	public PhotoLandscapeGuide(GuideController controller) {
		super(controller);
	}

	@Override
	protected void launch() {
		Analytics.logEvent("photo_landscape_guide_launch", null);
		FlagStore.setLong("photoLandscape", -1);
		showDialog();
	}

	private void showDialog() {
		Context context = getMainActivity();
		View view = LayoutInflater.from(context).inflate(R.layout.create_photo_landscape_dialog_layout, null);

		CheckBox alertCheckBox = view.findViewById(R.id.alert_checkbox);
		alertCheckBox.setVisibility(View.VISIBLE);
		// The checkbox starts checked, so remind-me stays on unless the user unticks it.
		alertCheckBox.setChecked(true);
		String text = Localizer.get("Remind Me Later");
		alertCheckBox.setText(text);

		String message = Localizer.get("Add your photo to YoWindow");
		TextView label = view.findViewById(R.id.summary);
		label.setText(message);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getAppState().getActivity());
		builder.setView(view)
				.setCancelable(true);
		Dialog dialog = builder.create();

		Button addButton = view.findViewById(R.id.add_button);
		addButton.setText(Localizer.get("Add"));
		addButton.setOnClickListener(v -> onAddClicked(dialog, v));

		ImageView image = view.findViewById(R.id.image);
		Resources res = getMainActivity().getResources();
		image.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.eiffel_tower_512, null));
		image.setOnClickListener(v -> onAddWithCheckbox(alertCheckBox, dialog, v));

		dialog.setCanceledOnTouchOutside(true);
		// Cancelling skips the guide, while dismissing only records the checkbox. After Add, the
		// discovery guide's outcome decides.
		dialog.setOnCancelListener(dialog_ -> onDialogCancelled(alertCheckBox, dialog_));
		dialog.setOnDismissListener(dialog_ -> onDialogDismissed(alertCheckBox, dialog_));
		dialog.show();
	}

	private void onDialogDismissed(CheckBox checkbox, DialogInterface dialog) {
		myIsRemindMe = checkbox.isChecked();
	}

	private void onDialogCancelled(CheckBox checkbox, DialogInterface dialog) {
		myIsRemindMe = checkbox.isChecked();
		onSkipped();
	}

	private void onAddClicked(Dialog dialog, View view) {
		startPhotoTask();
		dialog.dismiss();
	}

	private void onAddWithCheckbox(CheckBox checkbox, Dialog dialog, View v) {
		myIsRemindMe = checkbox.isChecked();
		startPhotoTask();
		dialog.dismiss();
	}


	private EventListener myDiscoveryGuideListener = new EventListener<TutorialGuide>() {
		@Override
		public void onEvent(TutorialGuide e) {
			DebugLog.log("cancelled=" + myDiscoveryGuide.isLandscapeSelected);
			// No landscape selected counts as a skip, which may reschedule the reminder before the
			// guide is deactivated.
			if(!myDiscoveryGuide.isLandscapeSelected) onSkipped();
			myDiscoveryGuide = null;
			// onSkipped may already have deactivated the guide, so deactivate is called only while
			// the guide is still active.
			if(!isActive()) return;
			deactivate();
		}

	};

	private void onSkipped() {
		DebugLog.log("skipped, remindMe=" + myIsRemindMe);
		// While Clock is blocked, nothing is recorded and the guide stays active.
		if(Clock.isBlocked()) return;
		if(myIsRemindMe) {
			long time = Clock.now();
			// The delay is the stored interval. The doubled value goes to setDelay, and the next
			// time uses the undoubled one.
			long delay = FlagStore.getLong("photoLandscape");
			FlagStore.setDelay("photoLandscape", delay * 2);

			// For a stored 1,000 at time 10,000, setDelay receives 2,000 and photoLandscape
			// becomes 11,000.
			FlagStore.setLong("photoLandscape", time + delay);
		}
		if(!isActive()) return;
		deactivate();
	}

	public void startPhotoTask() {
		Analytics.logEvent("photo_landscape_button_discovery", null);
		LandscapeDiscoveryGuide task = new LandscapeDiscoveryGuide(host);
		// launchImmediately makes the discovery guide bypass the DelayedLaunchGuide timer.
		task.launchImmediately = true;
		task.title = Localizer.get("Add your photo to YoWindow");
		task.galleryAndCameraButtons = true;
		task.guideType = GuideType.PHOTO_LANDSCAPE;
		task.listeners.subscribe(myDiscoveryGuideListener);
		myDiscoveryGuide = task;
		task.activate();
	}
}
