/*
 * Base class for guides hosted by a GuideController. activate subscribes to the main activity's
 * show and hide signals, GL touches, controller changes, and state and layout changes, sets shown
 * and calls onStart. deactivate removes those subscriptions, calls onFinish, removes itself from
 * the host, dispatches listeners and then disposes. Controller, state and layout events recompute
 * whether the guide is covered and call onShow or onHide only when that changes. Each on* hook
 * defaults to a do* hook, so subclasses can override either layer.
 */
package app.guide;

import app.core.AppController;
import app.main.MainFragment;

import control.MainController;

import log.Logger;

import events.EventSignal;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.activity.MainActivity;

public class TutorialGuide {
	final protected GuideController host;
	/**
	 * The listeners are kept as fields so that deactivate can remove the same instances that
	 * activate added.
	 */
	private EventListener showListener = (EventListener<Event>) event -> TutorialGuide.this.onShowEvent(event);
	private EventListener hideListener = (EventListener<Event>) event -> TutorialGuide.this.onHideEvent(event);
	private EventListener controllerListener = (EventListener<Event>) event -> TutorialGuide.this.onControllerEvent(event);
	private EventListener stateListener = (EventListener<Event>) event -> TutorialGuide.this.onStateEvent(event);
	private EventListener layoutListener = (EventListener<Event>) event -> TutorialGuide.this.onLayoutEvent(event);
	private EventListener glTouchListener = (EventListener<Object>) event -> TutorialGuide.this.onTouchEvent(event);
	/**
	 * deactivate dispatches this signal with the guide itself after onFinish and after removal
	 * from the host.
	 */
	public EventSignal<TutorialGuide> listeners = new EventSignal();
	/**
	 * True while the activity is showing, the controller is busy or native windows are open;
	 * refreshState fires onShow or onHide on each change.
	 */
	protected boolean shown = false;
	/**
	 * Set by the first dispose, so later dispose calls return at once.
	 */
	protected boolean finished;
	protected boolean active;
	protected boolean skipped;

	public TutorialGuide(GuideController host) {
		this.host = host;
	}

	protected void onStart() {
		doStart();
	}

	protected void onFinish() {
		doFinish();
	}

    protected void onDispose() {
        doDispose();
    }

    protected void onShow() {
        doPaused();
    }

    protected void onHide() {
        doResumed();
    }

	/**
	 * The hooks of the guides built on the on* ones: shown is paused, hidden is resumed, a touch of
	 * the GL view is a view touch.
	 */
	protected void doStart() {
	}

	protected void doFinish() {
	}

	protected void doDispose() {
	}

	protected void doPaused() {
	}

	protected void doResumed() {
	}

	protected void doViewTouch() {
	}

	private void onLayoutEvent(Event e) {
		refreshState();
	}

	/**
	 * Any GL touch goes through onSkip, which subclasses may override; by default it calls
	 * doViewTouch.
	 */
	private void onTouchEvent(Object e) {
		onSkip();
	}

    protected void onSkip() {
        doViewTouch();
    }

	private void refreshState() {
		boolean required = isConditionMet();
		// Only transitions fire hooks. For example, a layout event while the controller stays busy
		// leaves shown true and calls nothing.
		if (shown == required) {
			return;
		}

		shown = required;
		if (shown) {
			onShow();
		} else {
			onHide();
		}

	}

	private boolean isConditionMet() {
		MainController cont = getAppState().getController();
		return getMainActivity().isShowing() || cont.isBusy() || getAppState().hasNativeWindows();
	}

	private void onShowEvent(Event e) {
		// The activity's show and hide signals call the hooks directly and do not change shown.
		onShow();
	}

	private void onHideEvent(Event e) {
		onHide();
	}

	private void onControllerEvent(Event e) {
		refreshState();
	}

	private void onStateEvent(Event e) {
		refreshState();
	}

	public final void activate() {
		MainController cont = getAppState().getController();
		active = true;
		getMainActivity().onShowSignal.add(showListener);
		getMainActivity().onHideSignal.add(hideListener);
        getHost().getAppController().getView().glSurface.onGlTouch.add(glTouchListener);
		cont.onChange.add(controllerListener);
		getAppState().onStateChange.add(stateListener);
		getAppState().onLayoutChange.add(layoutListener);
		// The initial covered state is stored without calling onShow; subclasses read shown in
		// onStart instead.
		shown = isConditionMet();
		onStart();
	}

	public void markSkipped() {
		// skipped is set before deactivate, so listeners dispatched during deactivation already
		// see isSkipped() as true.
		skipped = true;
		deactivate();
	}

	public final void dispose() {
		if (finished) {
			return;
		}
		finished = true;
        // An active guide is deactivated first. deactivate calls dispose again, which returns
        // because finished is already set, so onDispose runs once.
        if(active) markSkipped();
		onDispose();
	}

	public void deactivate() {
		// Calling this on an inactive guide only reports to the logger and changes nothing.
		if(!active) {
		    Logger.setValue("this", toString());
		    Logger.report(new IllegalStateException("Guide was finished, skipped"));
		    return;
        }
		AppController application = getAppState();
        if(application == null) {
            Logger.report(new IllegalStateException("app is null, skipped"));
            return;
        }

		MainController cont = application.getController();
		// active is cleared before the unsubscriptions and onFinish, so hooks and listeners
		// running later see an inactive guide.
		active = false;
		getMainActivity().onShowSignal.remove(showListener);
		getMainActivity().onHideSignal.remove(hideListener);
        getHost().getAppController().getView().glSurface.onGlTouch.removeListener(glTouchListener);
		cont.onChange.remove(controllerListener);
		getAppState().onStateChange.remove(stateListener);
		getAppState().onLayoutChange.remove(layoutListener);
		onFinish();
		host.removeGuide(this);
		listeners.dispatch(this);
		// For a guide reached through markSkipped from dispose, this inner call returns at once
		// because finished is already true.
		dispose();
	}

	protected AppController getAppState() {
		return getHost().getAppController();
	}

	protected MainActivity getMainActivity() {
		return getHost().getMainActivity();
	}

	protected MainFragment getHost() {
		return host.getHost();
	}

	public boolean isSkipped() {
		return this.skipped;
	}

    /**
     * The tutorial counts as blocked once the host fragment reports that it is disposed.
     */
    protected boolean isTutorialBlocked() {
        return getHost().isDisposed();
    }

    public boolean isActive() {
	    return active;
    }
}
