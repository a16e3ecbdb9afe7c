/*
 * Shows a translated water title and the formatted water value, visible only when weather is
 * available and water data is provided; the text is retinted with the host text color and alpha.
 */
package yo.lib.gl.ui.inspector.classic;

import locale.Localizer;

import app.weather.data.FloatEntity;

import app.text.TextField;

import rs.lib.mp.pixi.DisplayObject;

import weather.MomentWeather;
import weather.WeatherText;

public class WaterLine extends TabletInspectorLine {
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
		MomentWeather weather = myHost.getMomentModel().weather;
		FloatEntity waterProvider = weather.waterData.water;
		boolean visible = weather.available && waterProvider.isProvided();

		if (visible) {
			String text = Localizer.translate("Water") + " " + WeatherText.formatWater(weather, waterProvider, false, false);
			myTxt.setText(text);
		}
		// Visibility is set after the text, and a hidden line keeps its last text.
		myTxt.setVisible(visible);
		updateColor();
	}

	@Override
	public void doDetach() {
	}
}
