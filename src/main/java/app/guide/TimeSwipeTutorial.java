/*
 * Runs the time-swipe tutorial as a guide. onStart either begins at once when pendingStart is set
 * or arms a 5000 ms DelayTimer whose tick calls startTutorial, and onShow and onHide stop and
 * re-arm that timer until the tutorial has started. startTutorial posts to the app state's thread,
 * which hooks onSwipeDone to the time-swipe controller and starts it. A completed swipe marks the
 * tutorial complete in options on the main thread. The options-change listener deactivates the
 * guide once the tutorial is complete, and the static instance field allows one live object at a
 * time.
 */
package app.guide;

import app.time.DelayTimer;

import n5.DebugLog;
import core.ThreadManager;

import platform.Analytics;
import core.Log;

import options.TutorialOptions;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.model.repository.Options;

public class TimeSwipeTutorial extends TutorialGuide {
	/**
	 * Set by the constructor and cleared in onDispose; if it is still set when a new object is
	 * built, the constructor throws with the debug log text.
	 */
	private static TimeSwipeTutorial instance;

	/**
	 * Read only in onStart: when true the tutorial starts immediately instead of waiting for the
	 * timer.
	 */
	public boolean pendingStart = false;
	private DelayTimer timer;
	/**
	 * Set in startTutorial; onHide reads it so the countdown is not re-armed once the tutorial has
	 * begun.
	 */
	private boolean started;
	private final EventListener onTimerTickListener;
	/**
	 * Deactivates the guide when options report the tutorial complete while it is active.
	 */
	private EventListener onOptionsChanged = (EventListener<Event>) event -> TimeSwipeTutorial.this.onOptionsChangedEvent(event);
	/**
	 * Created at the end of the first onDispose; a later onDispose throws with this exception's
	 * stack trace.
	 */
	private Exception lastException;
	private EventListener onSwipeDone = (EventListener<Event>) event -> TimeSwipeTutorial.this.onSwipeDoneEvent(event);

	public TimeSwipeTutorial(GuideController host) {
		super(host);

		onTimerTickListener = (EventListener<Event>) event -> TimeSwipeTutorial.this.onTimerFired(event);
		timer = new DelayTimer(5000, 1);
		timer.onTick.add(onTimerTickListener);

		if (instance != null) {
			throw new IllegalStateException("ourInstance is not null, log...\n" + DebugLog.logText);
		}

		instance = this;
	}

	private void onSwipeDoneEvent(Event e) {
		TutorialTimeSwipeController controller = getAppState().getController().getTimeSwipeController();
		DebugLog.info("onTimeSwipeTutorialFinish(), complete=" + controller.isCompleted());
		// The finished signal can arrive without completion, and in that case nothing is recorded.
		if (!controller.isCompleted()) {
			return;
		}
		ThreadManager.instance.getMainThreadController().post(()-> markTutorialSeen());
	}

	private Unit completeSwipeStep() {
        // When the host fragment is disposed the controller is neither subscribed nor started.
        if(isTutorialBlocked()) return null;

		TutorialTimeSwipeController controller = getAppState().getController().getTimeSwipeController();
		controller.finishedSignal.add(onSwipeDone);
		controller.start();
		return null;
	}

	private static Unit markTutorialSeen() {
		TutorialOptions.setTimeSwipeTutorialComplete(true);
		yo.lib.model.repository.Options.getWrite().apply();
		return null;
	}

	private void startTutorial() {
		started = true;
		// The tutorial needs the app controller's texture atlas, so startTutorial throws if it is
		// not loaded yet.
		if (getHost().getAppController().textureAtlas == null) {
			throw new RuntimeException("myApp.tutorialAtlasTask is null");
		}

		getAppState().getThreadController().post(()->{
            return completeSwipeStep();
		});

	}

	private void onOptionsChangedEvent(Event e) {
		// The active check matters because deactivate on an inactive guide reports an
		// IllegalStateException instead of acting.
		if (TutorialOptions.isTutorialComplete() && active) {
			deactivate();
		}
	}

	private void onTimerFired(Event e) {
		startTutorial();
	}

	@Override
	protected void onDispose() {
		instance = null;
		if (lastException != null) {
			throw new RuntimeException("second dispose\nlastDisposeException...\n" + Log.getStackTrace(lastException));
		}
		// The tick listener is removed before the timer reference is dropped, so no late tick
		// reaches startTutorial after disposal.
		timer.stop();
		timer.onTick.removeListener(onTimerTickListener);
		timer = null;
		lastException = new Exception();
	}

	@Override
	protected void onFinish() {
		Analytics.logEvent("tutorial_complete", null);
		Options.getRead().onChange.remove(onOptionsChanged);
		timer.stop();
	}

    @Override
    protected void onShow() {
        timer.stop();
    }

    @Override
    protected void onHide() {
        // After the tutorial has started, hiding does not re-arm the countdown.
        if(started) return;
        // The timer is reset and then started, so each hide re-arms it from the beginning.
        timer.reset();
        timer.start();
    }

    @Override
    protected void onStart() {
        Analytics.logEvent("tutorial_begin", null);
        Options.getRead().onChange.add(onOptionsChanged);
        if (pendingStart) {
            startTutorial();
        }
        else if (!shown) {
            timer.start();
        }
    }
}
