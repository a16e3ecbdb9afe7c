/*
 * Shows the UV index as a translated title followed by its integer value, hidden when weather is
 * unavailable or no UV index is provided.
 */
package yo.lib.gl.ui.inspector.classic;

import locale.Localizer;

import app.text.TextField;

import rs.lib.mp.pixi.DisplayObject;

import weather.MomentWeather;

public class UvIndexLine extends TabletInspectorLine {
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
		boolean visible = weather.available && weather.uvIndex.isProvided();
		myTxt.setVisible(visible);
		// While hidden, the previous text is left unchanged and only the color is refreshed.
		if (visible) {
			int value = weather.uvIndex.value;
			String text = Localizer.translate("UV index") + " " + value;
			myTxt.setText(text);
		}
		updateColor();
	}

	@Override
	public void doDetach() {
	}

}
