/*
 * Shows the weather update time, formatted from the moment weather and the moment model's time, in
 * the host's small font with a fixed width of 275 scaled units.
 */
package yo.lib.gl.ui.inspector.classic;

import app.time.DelayTimer;

import app.text.TextField;

import app.moment.MomentModel;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;

import weather.WeatherText;

public class UpdateTimeLine extends TabletInspectorLine {

	private TextField myTxt;
	/**
	 * This one-second delay timer is reset on every update and on detach.
	 */
	private DelayTimer myUpdateTimer = new DelayTimer(1000);

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;

		float s = Stage.Companion.getInstance().getUiManager().scale;
		myTxt = new TextField(myHost.smallFontStyle);
		myTxt.setWidth(275 * s);
		myTxt.alignment = 0;
	}

	@Override
	public void doDetach() {
		myUpdateTimer.reset();
	}

	@Override
	public DisplayObject getView() {
		return myTxt;
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	@Override
	public void update() {
		myUpdateTimer.reset();
		MomentModel momentModel = myHost.getMomentModel();
		String text = WeatherText.formatUpdateTime(momentModel.weather, momentModel.moment.getTime());
		myTxt.setText(text);
		updateColor();
	}
}
