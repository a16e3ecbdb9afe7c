package yo.lib.gl.ui.inspector.classic;

import app.weather.data.ErrorableEntity;

import app.moment.MomentModel;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.stage.AndroidYoStage;
import yo.lib.gl.ui.weather.WeatherUi;

/**
 * Single line of the tablet inspector
 */
abstract public class TabletInspectorLine {
	/**
	 * Null while detached; isAttached() depends on this.
	 */
	protected ClassicInspector myHost = null;

	public boolean isAttached() {
		return myHost != null;
	}

	public abstract void doAttach();

	public abstract void update();

	/**
	 * Order matters: doDetach runs while the host is still set, then the view is removed.
	 * view.parent must be set, so detach is only valid after attach.
	 */
	public void detach() {
		doDetach();
		DisplayObject view = getView();
		view.parent.removeChild(view);

		myHost = null;
	}

	public abstract DisplayObject getView();

	/**
	 * The host is set before doAttach because subclasses read its font styles. The view exists
	 * only after doAttach, and update() then fills it in.
	 */
	public void attach(ClassicInspector host, DisplayObjectContainer parent) {
		myHost = host;
		doAttach();
		parent.addChild(getView());
		update();
	}

	public void onSchemeChange() {
	}

	public abstract void doDetach();

	/**
	 * Base color defaults to white.
	 */
	protected int getParamColor(ErrorableEntity pd) {
		return getParamColor(pd, 0xffffff);
	}

	/**
	 * Returns the color to highlight param values with in the inspector.
	 *
	 * @param pd element to obtain a color from
	 * @return tint value or NaN if no highlight should be applied
	 */
	protected float getParamHighlightColor(ErrorableEntity pd) {
		MomentModel momentModel = myHost.getMomentModel();
		if (momentModel.weather.isOffline()) {
			return 0x813d01;
		}

		if ("pws".equals(pd.source)) {
			return 0x002643;
		}

		return Float.NaN;
	}

	protected int getParamColor(ErrorableEntity pd, int color) {
		// -1 stands for the default white base color.
		if (color == -1) {
			color = 0xffffff;
		}
		String error = pd.error;
		if (error != null) {
			if ("notProvided".equals(error)) {
				return color;
			}
			return 0xe21d1d;
		}

		MomentModel momentModel = myHost.getMomentModel();
		if (momentModel.weather.isOffline()) {
		}
		WeatherUi ui = AndroidYoStage.getThreadInstance().getWeatherUi();
		if ("pws".equals(pd.source) && ui.highlightPwsParams) {
			return 0x002643;
		}

		return color;
	}
}
