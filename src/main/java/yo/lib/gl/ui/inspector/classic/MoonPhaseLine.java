/*
 * Shows the moon phase as a translated title followed by a rounded percentage, with an arrow under
 * the text that points one of two ways depending on whether the moon is growing. The views are
 * built once in doAttach, refreshed by update from the host's moment model, and tinted by
 * updateColor with the host text color and alpha.
 */
package yo.lib.gl.ui.inspector.classic;

import layout.Layout;

import locale.Localizer;

import app.text.TextField;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.DisplayObject;

import yo.lib.gl.ui.ArrowControl;
import yo.lib.mp.gl.core.CoreGlStage;

public class MoonPhaseLine extends TabletInspectorLine {
	private TextField myTxt;
	private ArrowControl myArrow;
	/**
	 * Angles are in degrees and update converts them to radians, so growing is -155 degrees, about
	 * -2.705 radians.
	 */
	public static float ANGLE_GROWING = -180f + 25f;
	public static float ANGLE_SHRINKING = -25f;
	private LayoutContainer myContainer;


	private void updateColor() {
		myContainer.setColorLight(myHost.getTextColor());
		myContainer.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		if (myContainer != null) return;

		Layout layout = new Layout();
		layout.setOrientation(Layout.VERTICAL);
		myContainer = new LayoutContainer(layout);
		myContainer.name = "moonPhase";

		myTxt = new TextField(myHost.fontStyle);
		myTxt.alignment = 0;
		myContainer.addChild(myTxt);

		Sprite image = CoreGlStage.getThreadInstance().uiAtlas.getSprite("arrow1");
		image.setFiltering(2);
		myArrow = new ArrowControl(image);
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
		String title = Localizer.translate("Moon Phase");
		// The phase is scaled to percent and rounded, so a phase of 0.456 shows as 46%.
		long percent = Math.round(myHost.getMomentModel().astro.moon.phase * 100.0);
		String txt = title + " " + percent + "%";

		myTxt.setText(txt);
		float arrowAngle = myHost.getMomentModel().day.isMoonGrowing() ? ANGLE_GROWING : ANGLE_SHRINKING;
		myArrow.setDirection((float) (Math.PI * arrowAngle / 180));
		myContainer.invalidate();
		updateColor();
	}

	@Override
	public void doDetach() {
	}

}
