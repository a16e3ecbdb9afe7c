/*
 * Points out the weather button with a highlight and a 10-second tooltip after the delayed launch,
 * unless the reportWeatherButton flag is already set. addButton wires listeners to the button, the
 * screen layout and stage interaction. removeButton, posted when the guide finishes, unhooks them
 * and disposes the tooltip. Closing the tooltip sets the flag when the user accepted, or dismissed
 * after interacting, and then deactivates the guide.
 */
package app.guide;

import app.landscape.LandscapeScreen;
import app.landscape.WeatherButton;

import core.ThreadManager;

import kotlin.Unit;

import rs.lib.gl.ui.ButtonSkin;
import rs.lib.gl.ui.Tooltip;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Frame;
import rs.lib.mp.pixi.Point;

import platform.Analytics;

import options.FlagStore;

import locale.Localizer;

public class ReportWeatherGuide extends DelayedLaunchGuide {
	private Tooltip tooltip;

	public ReportWeatherGuide(GuideController controller) {
		super(controller);
	}

	private EventListener<Event> hideListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			tooltip.hide();
		}
	};
	private EventListener closeListener = new EventListener() {

		private Unit onClick(boolean isForce) {
			if (isForce) {
				FlagStore.setFlag("reportWeatherButton");
			}

			if (isActive()) {
				deactivate();
			}

			return null;
		}

		@Override
		public void onEvent(Object e) {
			// Any other close, including a dismiss with no interaction, leaves the flag unset.
			boolean isForce = tooltip.closeReason == Tooltip.REASON_ACCEPT || (tooltip.closeReason == Tooltip.REASON_DISMISS && interacted);
			// The flag write and the deactivation run on the main thread, not inside the tooltip's
			// close callback.
			ThreadManager.instance.getMainThreadController().post(() -> onClick(isForce));
		}
	};

	private EventListener<Event> layoutListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			WeatherButton button = getWeatherButton();
			Frame bounds = computeButtonBounds(button);
			// Bounds are updated only while the tooltip is on a stage.
			if (tooltip.getStage() != null) {
				tooltip.setTargetBounds(bounds);
			}
		}
	};
	private Point tmpPoint = new Point();
	private EventListener<Event> interactionListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			interacted = true;
		}
	};
	/**
	 * Set by any stage interaction after addButton, and read by closeListener to decide whether a
	 * dismiss counts.
	 */
	private boolean interacted = false;

	/**
	 * Converts the button origin to global coordinates. A rect lying fully beyond the top or left
	 * edge is clamped so its far edge sits at 0: x = -300 with width 100 becomes x = -100.
	 */
	private Frame computeButtonBounds(UiControl button) {
		tmpPoint.x = 0;
		tmpPoint.y = 0;
		button.localToGlobal(tmpPoint, tmpPoint);
		Frame r = new Frame(tmpPoint.x, tmpPoint.y, button.getWidth(), button.getHeight());
		if (r.getX() + r.getWidth() < 0) {
			r.setX(0 - r.getWidth());
		}

		if (r.getY() + r.getHeight() < 0) {
			r.setY(0 - r.getHeight());
		}

		return r;
	}

	private WeatherButton getWeatherButton() {
		LandscapeScreen uiScreen = getAppState().getView().screen;
		return uiScreen.getWeatherButton();
	}

	private void removeButton() {
		// The tooltip check means a finish before showButton ran does nothing.
		if (tooltip != null) {
			LandscapeScreen uiScreen = getAppState().getView().screen;
			WeatherButton button = getWeatherButton();
			button.onAction.remove(hideListener);
			((ButtonSkin) button.getDefaultSkin()).unhighlight();
			uiScreen.getOnAfterLayout().remove(layoutListener);
			uiScreen.getStage().getInteractionManager().getOnInteraction().remove(interactionListener);

			tooltip.onClose.unsubscribe(closeListener);
			tooltip.dispose();
		}
	}

	private void addButton() {
		LandscapeScreen uiScreen = getAppState().getView().screen;
		WeatherButton button = getWeatherButton();
		ButtonSkin skin = (ButtonSkin) button.getDefaultSkin();
		skin.highlight();
		tooltip = new Tooltip();
		tooltip.onClose.subscribe(closeListener);
		tooltip.setText(Localizer.get("Fix Weather"));
		tooltip.setTimeout(10 * 1000);
		tooltip.setTarget(button);
		tooltip.show();
		// Bounds are computed after the tooltip joins the screen, and layoutListener refreshes
		// them after each layout.
		uiScreen.addChild(tooltip);

		Frame bounds = computeButtonBounds(button);
		tooltip.setTargetBounds(bounds);
		button.onAction.add(hideListener);
		uiScreen.getOnAfterLayout().add(layoutListener);

		uiScreen.getStage().getInteractionManager().getOnInteraction().add(interactionListener);
	}

	private void onGuideStopped() {
		removeButton();
	}

	@Override
	protected void launch() {
		Analytics.logEvent("ugc_weather_button_guide_launch", null);
		if (FlagStore.isSet("reportWeatherButton")) {
			deactivate();
			return;
		}

		getAppState().getThreadController().post(this::showButton);
	}

	private void showButton() {
		// The posted call may run after the tutorial became blocked; then nothing is shown and the
		// guide stays active.
		if (isTutorialBlocked()) {
			return;
		}
		addButton();
	}

	@Override
	protected void doFinish() {
		super.doFinish();
		getAppState().getThreadController().post(this::onGuideStopped);
	}
}
