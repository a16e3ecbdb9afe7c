/*
 * Leads a user with no home location to an initial search. On start it posts creation of a
 * LocationHeaderButton in initial-search mode and listens for home changes, deactivating once a
 * home id exists. A one-shot 5-second DelayTimer, restarted on resume while no home is set, posts
 * another button creation if none exists. Button work runs through the app's thread controller,
 * and the button field is shared by the creators, the button listener and disposeButtonController.
 */
package app.guide;

import app.landscape.LocationHeaderButton;

import app.time.DelayTimer;

import k9.AppContext;

import n5.DebugLog;

import settings.GeneralSettingsController;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class InitialLocationSearchGuide extends TutorialGuide {
	private LocationHeaderButton locationButtonController;
	private DelayTimer timer;

	public InitialLocationSearchGuide(GuideController controller) {
		super(controller);
		this.homeChangeListener = (Event e) -> {
			onHomeChanged(e);
		};

		// When the button reports a change, the guide stops listening and drops its reference, so
		// a later timer tick may create a new button.
		buttonActionListener = new EventListener<Event>() {
			@Override
			public void onEvent(Event e) {
				DebugLog.log("onLocationButtonAction()");
				locationButtonController.changed.unsubscribe(buttonActionListener);
				locationButtonController = null;

			}
		};

		// The timer is built once per guide. Only doResumed starts it, and doPaused stops it.
		timer = new DelayTimer(5 * 1000, 1);
		timer.onTick.add(timerListener);
	}

	private final EventListener timerListener = new EventListener<Event>() {

		private Unit createButton() {
			if (finished) {
				return null;
			}

			// Unlike createButtonController, an existing button is not an error here; the tick
			// simply does nothing.
			if(locationButtonController != null) {
				return null;
			}

			locationButtonController = new LocationHeaderButton(getAppState().getView().screen);
			locationButtonController.enterInitialSearch();
			locationButtonController.changed.add(buttonActionListener);

			return null;
		}

		@Override
		public void onEvent(Event e) {
			getAppState().getThreadController().post(this::createButton);
		}
	};

	private EventListener buttonActionListener;

	@Override
	protected void doFinish() {
		AppContext.getInstance().getLocationManager().homeEvent.remove(homeChangeListener);
		if(timer.isRunning()) {
			timer.stop();
		}
		getAppState().getThreadController().post(this::disposeButtonController);

	}

	private Unit disposeButtonController() {
		if(finished) {
			return null;
		}

		if(locationButtonController != null) {
			locationButtonController.changed.unsubscribe(buttonActionListener);
			locationButtonController = null;
		}

		return null;
	}

	@Override
	protected void doPaused() {
		timer.stop();
	}

	@Override
	protected void doResumed() {
		// With a home already chosen, the countdown is not restarted.
		if(AppContext.getInstance().getLocationManager().getHomeId() != null) {
			return;
		}

		timer.reset();
		timer.start();
	}

	@Override
	protected void doStart() {
		GeneralSettingsController settings = AppContext.getInstance().getLocationManager();
		// If a home is already set, the guide deactivates without subscribing or creating a
		// button.
		if(settings.getHomeId() != null) {
			DebugLog.warn("InitialLocationSearchGuide.doStart(), homeId is already selected");
			deactivate();
			return;
		}

		settings.homeEvent.add(homeChangeListener);
		
		getAppState().getThreadController().post(this::createButtonController);
	}

	@Override
	protected void doDispose() {
	}

	private EventListener<Event> homeChangeListener;

	private void onHomeChanged(Event e) {
		GeneralSettingsController settings = AppContext.getInstance().getLocationManager();
		if(settings.getHomeId() != null) {
			onHomeSelected();
		}
	}

	private void onHomeSelected() {
		DebugLog.log("InitialLocaitonSearchGuide.onHomeSelected()");
		deactivate();
	}

	private Unit createButtonController() {
		if(finished) {
			return null;
		}
		if(locationButtonController != null) {
			throw new RuntimeException("unexpected state, myButtonController != null");
		}
		locationButtonController = new LocationHeaderButton(getAppState().getView().screen);
		locationButtonController.enterInitialSearch();
		locationButtonController.changed.add(buttonActionListener);

		return null;
	}

}
