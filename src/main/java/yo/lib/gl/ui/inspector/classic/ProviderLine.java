/*
 * Shows the weather provider's name with an antenna icon on a button that opens the provider's web
 * link. The button is built in the constructor, its action listener is added in doAttach and
 * removed in doDetach, and update sets its name, icon, enabled state and visibility from the
 * moment model.
 */
package yo.lib.gl.ui.inspector.classic;

import android.content.Intent;
import android.net.Uri;

import n5.DebugLog;
import core.ThreadManager;

import provider.WeatherProvider;

import app.moment.MomentModel;

import locale.Localizer;

import rs.lib.gl.ui.UiButton;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.Stage;

import weather.MomentWeather;
import td.WeatherUpdater;

import weatherdata.ProviderLink;

import yo.lib.mp.gl.core.CoreGlStage;

public class ProviderLine extends TabletInspectorLine {
	private UiButton myButton;
	/**
	 * Taps are ignored while the host is not interactive or there is no link; the view intent is
	 * started on the main thread, and the new-task flag lets an activity start from a non-activity
	 * context.
	 */
	private EventListener<Event> onAction = event -> {
		if (!myHost.isInteractive()) return;

		ProviderLink link = myHost.getMomentModel().weather.providerLink;
		if (link == null) {
			return;
		}

		String url = link.getUrl();
		ThreadManager.instance.getMainThreadController().post(() -> {
			if (url == null) {
				DebugLog.warn("url missing");
				return null;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(url));

			ThreadManager.instance.getContext().startActivity(intent);
			return null;
		});
	};
	private Sprite myAntennaImage;

	public ProviderLine() {
		float s = Stage.Companion.getInstance().getUiManager().scale;

		myButton = new UiButton();
		myButton.name = "yo-transparent-button";
		myButton.init();
		myButton.toggleable = true;
		myButton.setSkin(UiButton.SKIN_DEFAULT);
		myButton.setAlphaTarget("alpha");
		myButton.setColorTarget("color");

		myButton.setPaddingTop(s);
		myButton.setPaddingBottom(s);
		myButton.setPaddingLeft(s);
		myButton.setPaddingRight(s);
		myButton.setMinHeight(0);
		myButton.setMinWidth(0);
		// Keeps the touch area at least 50 scaled units tall even though the button's visual
		// minimum size is zero.
		myButton.minTouchHeight = 50 * s;
	}

	private Sprite requestAntennaImage() {
		if (myAntennaImage == null) {
			myAntennaImage = CoreGlStage.getThreadInstance().uiAtlas.getSprite("antenna");
			myAntennaImage.setFiltering(2);
		}
		return myAntennaImage;
	}

	/**
	 * Clearing the icon first means a null image leaves the button without an icon; a non-null
	 * image is set and the button is revalidated.
	 */
	private void setImage(Sprite image) {
		myButton.setIcon(null);
		if (image == null) return;
		myButton.setIcon(image);
		myButton.validate();
	}

	@Override
	public void doAttach() {
		myButton.events.addEventListener(onAction);
		myButton.fontStyle = myHost.smallFontStyle;
	}

	@Override
	public void doDetach() {
		myButton.events.removeEventListener(onAction);
	}

	@Override
	public DisplayObject getView() {
		return myButton;
	}

	@Override
	public void update() {
		MomentModel model = myHost.getMomentModel();
		MomentWeather weather = model.weather;
		WeatherProvider provider = model.location.getInfo().getProvider();

		// The button is hidden when weather is unavailable or offline.
		boolean visible = weather.available && !weather.isOffline();

		if (visible) {
			String name = weather.providerId;

			ProviderLink link = weather.providerLink;
			// Without a URL the button stays visible but disabled.
			boolean isLinked = link != null && link.getUrl() != null;
			myButton.setEnabled(isLinked);

			// The location's provider name is used while the weather name is unresolved; otherwise
			// the provider id is mapped to a name, with a translated "Unknown" as the last
			// fallback.
			if (provider != null && !weather.isNameResolved()) {
				name = provider.getName();
			}
			else if (name != null) {
				name = WeatherUpdater.getProviderName(name);
			}
			if (name == null) {
				name = Localizer.translate("Unknown");
			}
			myButton.getTextField().setText(name);
			Sprite a = requestAntennaImage();
			myButton.setIcon(a);
			myButton.validate();
		}
		myButton.setVisible(visible);
	}
}
