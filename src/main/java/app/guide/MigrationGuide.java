/*
 * Runs a MigrationWizard on a delayed launch when canShowMigration finds files in the storage
 * directory. launch stamps Clock.migration's time. The wizard's finished event stores its result
 * value in Clock.migration, deactivates the guide and, on an OK result, starts BackgroundWork.
 */
package app.guide;

import permission.PermissionUtils;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import k9.AppContext;
import migration.MigrationWizard;

import storage.StorageHelper;

import java.io.File;
import java.util.List;

import app.prefs.Preferences;
import prefs.PrefKeys;

import rs.lib.mp.event.EventListener;

import options.Clock;

import util.ObjectUtils;

import work.BackgroundWork;

import app.time.DateFormatter;

public class MigrationGuide extends DelayedLaunchGuide {
	private MigrationWizard myWizard;

	public MigrationGuide(GuideController controller) {
		super(controller);
	}

	@Override
	protected void launch() {
		// A second launch while a wizard is still held fails this check.
		ObjectUtils.check(myWizard == null, "Wizard NOT null");
		myWizard = new MigrationWizard(host.getActivity(), AppContext.getInstance().getLocationManager());
		myWizard.finished.subscribe(myWizardListener);
		myWizard.start(MigrationWizard.Mode.MIGRATION);
		Clock.migration.setTime(DateFormatter.now());
	}

	@Override
	protected void doFinish() {
		super.doFinish();
		// Only a skipped finish disposes a wizard that is still held.
		if (skipped) {
			if (myWizard != null) {
				myWizard.dispose();
				myWizard = null;
			}
		}
	}

	private EventListener<MigrationWizard.Result> myWizardListener = new EventListener<MigrationWizard.Result>() {
		@Override
		public void onEvent(MigrationWizard.Result result) {
			Clock.migration.setState(myWizard.getResultValue());
			myWizard = null;

			// A skipped guide still records the result, but it neither deactivates nor starts
			// background work.
			if (skipped) {
				return;
			}

			deactivate();
			if (MigrationWizard.Result.OK == result) {
				startBackgroundWork();
			}
		}
	};

	private void startBackgroundWork() {
		new BackgroundWork().start();
	}

	/**
	 * Requires Q or later, the feature enabled, no saved skip preference, 24 hours since the last
	 * launch, read-storage permission, and at least one file in the storage directory.
	 */
	public static boolean canShowMigration(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return false;
		}

		if (!Clock.migration.isEnabled()) {
			return false;
		}

		if (Preferences.instance.getBoolean(PrefKeys.MIGRATION_SKIPPED, false)) {
			return false;
		}

		long time = DateFormatter.now();
		long lastTime = Clock.migration.getTime();
		// Suppressed when the last time is set and less than 24 * 60 * 60 * 1000 =
		// 86,400,000 ms ago.
		if (!DateFormatter.isUnset(lastTime) && time - lastTime < 24 * 60 * 60 * 1000) {
			return false;
		}

		if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			// not enough permission
			return false;
		}

		StorageHelper helper = new StorageHelper(context);
		String yowindowDir = helper.getPath(1);
		File yowindowDirFile = new File(yowindowDir);
		List<File> files = StorageHelper.listFiles(yowindowDirFile);
		// An empty directory also sets the migration state to false before declining.
		if (files.isEmpty()) {
			Clock.migration.setState(false);
			return false;
		}

		return true;
	}
}
