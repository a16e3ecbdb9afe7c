/*
 * Shows sunrise and sunset times side by side, each as an icon label with the icon and text
 * stacked vertically. doAttach builds both labels once into a container with scaled spacing,
 * update formats both times from the moment's sun data, and updateColor tints both labels with the
 * host text color and alpha.
 */
package yo.lib.gl.ui.inspector.classic;

import app.time.TimeFormats;

import java.util.Locale;

import layout.Layout;

import app.text.TextField;

import rs.lib.gl.ui.IconLabel;
import rs.lib.gl.ui.LayoutContainer;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;

import yo.lib.mp.gl.core.CoreGlStage;

import locale.Localizer;

public class SunRiseSetLine extends TabletInspectorLine {
	private LayoutContainer myContainer;
	private IconLabel mySunriseLabel;
	private IconLabel mySunsetLabel;

	private void updateColor() {
		int color = myHost.getTextColor();
		float alpha = myHost.getTextAlpha();

		mySunriseLabel.setColorLight(color);
		mySunriseLabel.setAlpha(alpha);

		mySunsetLabel.setColorLight(color);
		mySunsetLabel.setAlpha(alpha);
	}

	@Override
	public void doAttach() {
		if (myContainer != null) return;

		float s = Stage.Companion.getInstance().getUiManager().scale;
		Layout layout = new Layout();
		layout.setSpacing(10 * s);
		myContainer = new LayoutContainer(layout);

		// This scaled gap sits between icon and text in each label, and both texts get a fixed
		// width of 75 scaled units.
		float offset = 4 * s;
		TextField label = new TextField(myHost.fontStyle);
		label.alignment = 0;

		label.setWidth(75 * s);
		Sprite image = CoreGlStage.getThreadInstance().uiAtlas.getSprite("sunrise");

		mySunriseLabel = new IconLabel(image, label);
		myContainer.addChild(mySunriseLabel);
		mySunriseLabel.setGap(offset);
		mySunriseLabel.getLayout().setOrientation(Layout.VERTICAL);


		TextField label1 = new TextField(myHost.fontStyle);
		label1.alignment = 0;

		label1.setWidth(75 * s);
		Sprite image1 = CoreGlStage.getThreadInstance().uiAtlas.getSprite("sunset");

		mySunsetLabel = new IconLabel(image1, label1);
		myContainer.addChild(mySunsetLabel);
		mySunsetLabel.setGap(offset);
		mySunsetLabel.getLayout().setOrientation(Layout.VERTICAL);
	}

	@Override
	public DisplayObject getView() {
		return myContainer;
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	@Override
	public void update() {
		long sunrise = myHost.getMomentModel().day.getSun().getSunriseTime();
		// A sunrise time of 0 is shown as the translated "Absent", lowercased in the default
		// locale; any other time goes through the current time format.
		String text = (sunrise == 0) ? Localizer.translate("Absent").toLowerCase(Locale.getDefault()) : TimeFormats.current().formatTime(sunrise, false, true);
		mySunriseLabel.setText(text);

		long sunset = myHost.getMomentModel().day.getSun().getSunsetTime();
		// Sunset follows the same rule, so 0 shows "Absent" here independently of the sunrise
		// value.
		String text1 = (sunset == 0) ? Localizer.translate("Absent").toLowerCase(Locale.getDefault()) : TimeFormats.current().formatTime(sunset, false, true);
		mySunsetLabel.setText(text1);
		myContainer.invalidate();
		updateColor();
	}

	@Override
	public void doDetach() {
	}

}
