/*
 * Shows the formatted visibility from the moment weather and hides it whenever weather is
 * unavailable; the text field is created once on attach and retinted on each update or scheme
 * change.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.TextField;

import rs.lib.mp.pixi.DisplayObject;

import weather.MomentWeather;
import weather.WeatherText;

public class VisibilityLine extends TabletInspectorLine {
	private TextField myTxt;

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;

		myTxt = new TextField(myHost.fontStyle);
		myTxt.alignment = 0;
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
		MomentWeather mw = myHost.getMomentModel().weather;
		boolean available = mw.available;
		myTxt.setVisible(available);
		// A hidden line keeps its previous text.
		if (available) {
			String text = WeatherText.formatVisibility(mw);
			myTxt.setText(text);
		}
		updateColor();
	}

	@Override
	public void doDetach() {
	}
}
