/*
 * Shows the moment weather's temperature as one text field in the host's temperature font, created
 * on the first attach only and retinted with the host text color and alpha on each update or
 * scheme change.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.TextField;

import rs.lib.mp.pixi.DisplayObject;

import weather.WeatherText;

public class TemperatureLine extends TabletInspectorLine {
	private TextField myTxt;

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;

		myTxt = new TextField(myHost.temperatureFontStyle);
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
		String text = WeatherText.formatTemperature(myHost.getMomentModel().weather, false, false);
		myTxt.setText(text);
		updateColor();
	}

	@Override
	public void doDetach() {

	}
}
