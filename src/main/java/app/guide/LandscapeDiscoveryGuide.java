/*
 * Opens the landscape collection screen as a guide step. launch posts onScheduled to the app
 * state's thread controller, which starts a LandscapeLoader. The loader's completion runnable
 * posts resolveAfterLoad to the main thread, and that either opens the screen or ends the guide.
 * Two other paths can also end the guide: the loader's loadedSignal listener, which records
 * whether a landscape was loaded, and the intent result handler, which runs when the screen
 * returns. Because these paths can race, each one checks finished, isActive or the app state
 * before it deactivates.
 */
package app.guide;

import android.content.Intent;
import android.os.Bundle;

import app.landscape.LandscapeCollection;
import app.landscape.LandscapeLoader;
import app.nativeload.IntentResultHandler;

import events.EventSignal;

import locale.Localizer;

import settings.Settings;

import java.util.HashMap;

import platform.Analytics;

import core.AnalyticsEvents;
import n5.DebugLog;
import core.ThreadManager;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class LandscapeDiscoveryGuide extends DelayedLaunchGuide {
	/**
	 * Dispatched when the landscape screen is opened.
	 */
	public EventSignal<Object> landscapeSignal = new EventSignal<>();
	/**
	 * Handles the loader's loadedSignal. It removes itself on the first event, so it runs at most
	 * once per loader, and it moves deactivation onto the main thread.
	 */
	private EventListener onLandscapeFinished = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			LandscapeLoader.LoadEvent e = (LandscapeLoader.LoadEvent) event;
			e.loader.loadedSignal.removeListener(this);
			// Only RESULT_LOADED counts as a selection. Any other result leaves the guide active
			// for the screen's result handler to finish.
			isLandscapeSelected = e.result == LandscapeLoader.RESULT_LOADED;
			if (!isLandscapeSelected) {
				return;
			}
			ThreadManager.instance.getMainThreadController().post(() -> deactivateIfNeeded());
		}
		
		private Unit deactivateIfNeeded() {
			if (finished) {
				// the guide may have finished while this call was queued
				return null;
			}
			if (getAppState() == null) {
				DebugLog.log("Guide.glFinish(), app is null, skipped", "this=LandscapeDiscoveryGuide");
				return null;
			}
			deactivate();
			return null;
		}
	};
	public boolean isLandscapeSelected = false;
	public String title = null;
	public String scrollToLandscape = null;
	public boolean scrollToMiddle = false;
	/**
	 * Shows gallery and camera buttons in landscape screen.
	 */
	public boolean galleryAndCameraButtons = false;
	public int guideType = LandscapeLoader.TYPE_DEFAULT;

	private IntentResultHandler intentListener = new IntentResultHandler() {
		@Override
		public void handle(Intent data) {
			// The screen only counts as cancelled when data exists and the extra is explicitly
			// false. Null data, or a missing extra (which defaults to true), is not a cancel.
			boolean cancelled = data != null && !data.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", true);
			// Example: with galleryAndCameraButtons set and the extra absent, isLandscapeSelected
			// becomes true. When the flag is off, the result never marks a selection.
			if (galleryAndCameraButtons && !cancelled) {
				isLandscapeSelected = true;
			}
			// The load listener may already have deactivated the guide, so deactivate runs only
			// while it is still active.
			if (isActive()) {
				deactivate();
			}
		}
	};

	public LandscapeDiscoveryGuide(GuideController controller) {
		super(controller);
		this.title = Localizer.localize("Landscape collection");
	}

	@Override
	protected void launch() {
		getAppState().getThreadController().post(() -> onScheduled());
	}

	private Unit onScheduled() {
		// When blocked at launch, the guide stays active without loading. After a load, the same
		// block deactivates it instead.
		if (isTutorialBlocked()) {
			return null;
		}

		loadLandscapes();
		return null;
	}

	private void loadLandscapes() {
		LandscapeCollection collection = getAppState().getRoot().landscapes.getSource().getLandscapes();
		LandscapeLoader loader = new LandscapeLoader(collection, new Runnable() {
			@Override
			public void run() {
				ThreadManager.instance.getMainThreadController().post(() -> resolveAfterLoad());
			}

			// Runs on the main thread. A tutorial block or shutdown ends the guide without opening
			// the screen; with the app state gone it is skipped.
			private Unit resolveAfterLoad() {
				if (isTutorialBlocked()) {
					deactivate();
					return null;
				}
				if (getAppState() == null) {
					return null;
				}
				if (getAppState().isShuttingDown()) {
					deactivate();
					return null;
				}
				openLandscapeScreen();
				return null;
			}
		});
		loader.setTitle(title);
		loader.guideType = guideType;
		// The listener is added before load(), so an event fired during load() is not missed.
		loader.loadedSignal.addListener(onLandscapeFinished);
		loader.load();
	}

	private void openLandscapeScreen() {
		Bundle extras = new Bundle();
		// Both scroll extras are always put, even when scrollToLandscape is null.
		extras.putString("extra_scroll_to_landscape", scrollToLandscape);
		extras.putBoolean("extra_scroll_to_middle", scrollToMiddle);
		if (galleryAndCameraButtons) {
			// Set only when the buttons are wanted. The intent handler above reads this key back
			// with true as its default.
			extras.putBoolean("extra_gallery_and_camera_buttons_discovery", true);
		}
		landscapeSignal.dispatch();
		// The landscape collection has been shown: later runs no longer start with it.
		Settings.putBoolean("welcome_seen", true);
		HashMap<String, String> eventParams = new HashMap<>();
		eventParams.put("name", "landscape_discovery_guide_open_landscape");
		Analytics.logEvent(AnalyticsEvents.EVENT, eventParams);
        getHost().getLandscapeController().openLandscapeOrganizer(extras, intentListener);
	}
}
