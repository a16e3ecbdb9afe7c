/*
 * Shows the pressure as text with a trend arrow, or as an error text, or hides itself when weather
 * is unavailable or the pressure error is one the weather UI skips. update chooses visibility and
 * text from the moment weather, then findArrowAngle and findArrowColor turn the pressure trend
 * into an arrow direction and tint. updateColor applies the arrow tint and alpha kept in the
 * fields, with the alpha multiplied by the host text alpha.
 */
package yo.lib.gl.ui.inspector.classic;

import layout.Layout;

import n5.DebugLog;

import app.text.TextField;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;

import weather.MomentWeather;
import weather.WeatherText;

import weatherdata.PressureData;

import yo.lib.gl.stage.AndroidYoStage;
import yo.lib.gl.ui.ArrowControl;
import yo.lib.gl.ui.weather.WeatherUi;
import yo.lib.mp.gl.core.CoreGlStage;

import locale.Localizer;

public class PressureLine extends TabletInspectorLine {
	private TextField myTxt;
	private ArrowControl myArrow;
	private LayoutContainer myContainer;
	private int myArrowColor = 0xffffff;
	private float myArrowAlpha = 1;
	/**
	 * These thresholds apply to the absolute trend: about 0.233 counts as rising and about 0.667
	 * as rising rapidly.
	 */
	private static float RISING = 1.4f/6f;
	private static float RISING_RAPIDLY = 4/6f;
	private static float ANGLE_RISING = 25f;
	private static float ANGLE_RISING_RAPIDLY = 70f;

	/**
	 * Returns degrees offset from -90 by 0, 25 or 70, toward the negative side for a positive
	 * trend. For example, 0.5 gives -90-25 = -115, -0.8 gives -90+70 = -20, and a trend of 0 or
	 * one at or below the lower threshold gives -90. NaN is logged and returned as NaN.
	 */
	public static float findArrowAngle(float trend) {
		if (Float.isNaN(trend)) {
			DebugLog.warn("PressureArrow, trend is Float.NaN, trend="+trend);
			return Float.NaN;
		}
		float sign = Math.signum(trend);
		trend = Math.abs(trend);
		float angle = 0;
		if (trend > RISING_RAPIDLY) {
			angle = ANGLE_RISING_RAPIDLY;
		}
		else if (trend > RISING) {
			angle = ANGLE_RISING;
		}
		if (sign > 0) angle *= -1;
		angle = -90 + angle;
		return angle;
	}

	/**
	 * Only a rapid change in either direction gets the highlight tint; -1 tells update to keep the
	 * host text color.
	 */
	private int findArrowColor(float trend) {
		if (Math.abs(trend) > RISING_RAPIDLY) {
			return 0xfc5052;
		}
		return -1;
	}

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
		myArrow.getImage().setColor(myArrowColor);
		myArrow.getImage().setAlpha(myArrowAlpha * myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		if (myContainer != null) return;

		float s = Stage.Companion.getInstance().getUiManager().scale;
		Layout layout = new Layout();
		layout.setSpacing(7.5f * s);
		myContainer = new LayoutContainer(layout);

		myTxt = new TextField(myHost.fontStyle);

		myTxt.alignment = 0;
		myTxt.setWidth(200 * s);

		myContainer.addChild(myTxt);

		Sprite image = CoreGlStage.getThreadInstance().uiAtlas.getSprite("arrow1");
		image.setFiltering(2);
		myArrow = new ArrowControl(image);
		myArrow.setDirection((float) (30d / 180 * Math.PI));
		myContainer.addChild(myArrow);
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
		AndroidYoStage stage = AndroidYoStage.getThreadInstance();
		WeatherUi ui = stage.getWeatherUi();

		MomentWeather mw = myHost.getMomentModel().weather;
		PressureData pd = mw.pressure;

		String title = Localizer.translate("Pressure");
		boolean isAvailable = mw.available;
		String error = null;

		myArrowColor = myHost.getTextColor();
		myArrowAlpha = myHost.getTextAlpha();

		boolean arrowVisible = false;

		String txt = "";
		if (isAvailable) {
			error = pd.error;
			if (error != null) {
				// A skipped error hides the whole line instead of showing an error text.
				if (ui.skip(error)) {
					isAvailable = false;
				}
				else {
					txt = ui.formatErrorText(title, error);
				}
			}
		}

		myContainer.setVisible(isAvailable);
		if (!isAvailable) {
			return;
		}

		// The arrow can only become visible in this branch, so an error text is never shown with
		// an arrow.
		if (error == null) {
			txt = title + " " + WeatherText.formatPressure(mw);

			myArrowAlpha = 1f;
			float trend = pd.trend;
			if (!Float.isNaN(trend)) {
				arrowVisible = true;
				int color = findArrowColor(trend);
				if (color != -1) {
					myArrowColor = color;
					myArrowAlpha = 0.7f;
				}

				myArrow.setDirection((float) (findArrowAngle(trend) / 180 * Math.PI));
			}
		}

		myTxt.setText(txt);
		myContainer.invalidate();
		myArrow.setVisible(arrowVisible);
		updateColor();
	}

	@Override
	public void doDetach() {
	}

}
