/*
 * Base for guides that open after 5 seconds without touches. A one-shot DelayTimer calls the
 * subclass's launch once, and each view touch restarts the countdown. Until launch has happened,
 * pause and resume stop or recreate the timer through updateTimer. The log string accumulates
 * lifecycle calls, so an unexpected state can report its history.
 */
package app.guide;

import app.time.DelayTimer;

import m6.RuntimeFlags;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public abstract class DelayedLaunchGuide extends TutorialGuide {
	public boolean launchImmediately = false;
	private DelayTimer myTimer;
	private boolean myIsLaunched;
	protected String log = "";
	private boolean paused;

	public DelayedLaunchGuide(GuideController controller) {
		super(controller);
	}

	/**
	 * 5 * 1000 = 5,000 ms delay, ticking once.
	 */
	private DelayTimer createTimer() {
		return new DelayTimer(5*1000, 1);
	}

	// Keeps the launch timer running only while the guide is not paused
	private void updateTimer() {
		DelayTimer t = myTimer;
		boolean delayRun = t == null || !t.isRunning();
		// Nothing changes when paused with no running timer, or unpaused with one running.
		// Otherwise a running timer is stopped on pause, and a new one is started on resume.
		if (paused == delayRun) {
			return;
		}
		if (!delayRun) {
			if (myTimer == null) {
				return;
			}
			myTimer.onTick.remove(timerListener);
			myTimer.stop();
			myTimer = null;
		}
		else {
			if (myTimer != null) {
				throw new IllegalStateException("myTimer is already created");
			}
			myTimer = createTimer();
			myTimer.onTick.add(timerListener);
			myTimer.start();
		}
	}

	@Override
	protected void doFinish() {
		log+= "doFinish(), myTimer=" + myTimer + "\n";
		if(myTimer == null) return;
		myTimer.stop();
		myTimer.onTick.remove(timerListener);
		myTimer = null;
	}

	@Override
	protected void doPaused() {
		log+= "doPaused(), myTimer=" + myTimer + "\n";
		paused = true;
		if(myIsLaunched) return;
		updateTimer();
	}

	@Override
	protected void doResumed() {
		log+= "doResumed(), launched=" + myIsLaunched + ", myTimer=" + myTimer +"\n";
		paused = false;
		if(myIsLaunched) return;
		updateTimer();
	}

	@Override
	protected void doStart() {
		// Starting with shown set means paused is true, so updateTimer creates no timer until a
		// resume.
		paused = shown;
		log+= "doStart(), paused=" + paused + "\n";
		if(launchImmediately) {
			myIsLaunched = true;
			launch();
			return;
		}

		updateTimer();
	}
	
	@Override
	protected void doViewTouch() {
		log+= "doViewTouch(), myTimer=" + myTimer + ", myIsLaunched=" + myIsLaunched + ", paused=" + getMainActivity().isPaused() + "\n";
		if(myIsLaunched) return;
		if(paused) return;
		if (myTimer == null) {
			if (RuntimeFlags.debug) {
				throw new RuntimeException(
						"myTimer is null. "
								+ "this=" + this +
								", myIsDisposing=" + finished +
								", myIsCancelled=" + skipped +
								", myIsRunning=" + active +
								"\n"
								+ "log..." + log);
			}
			return;
		}
		// A touch rewinds the countdown, so launch waits for a full 5 seconds without touches.
		myTimer.reset();
		myTimer.start();
	}

	@Override
	protected void doDispose() {
	}

	protected abstract void launch();

	private final EventListener<Event> timerListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			if (paused) {
				return;
			}
			// myIsLaunched stops a second tick from launching the guide twice.
			if(myIsLaunched) {
				throw new IllegalStateException("Already launched, log...\n" + log);
			}
			myIsLaunched = true;
			launch();
		}
	};
	
}
