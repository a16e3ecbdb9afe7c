/*
 * Offers a background-location prompt to users who have widgets or a wallpaper.
 * canShowBackgroundLocation decides whether the guide is due, launch shows the prompt and stamps
 * the time in Clock.backgroundLocation, and promptListener stores the user's answer there and
 * deactivates the guide. The prompt field is shared by launch, the listener and doFinish, and the
 * listener sets it to null once the answer arrives.
 */
package app.guide;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import k9.AppContext;
import core.LocationPrompt;

import locale.Localizer;

import rs.lib.mp.event.EventListener;

import androidx.core.content.ContextCompat;

import options.Clock;

import app.time.DateFormatter;

public class BackgroundLocationGuide extends DelayedLaunchGuide {
	private LocationPrompt myLocationPrompt;
	public BackgroundLocationGuide(GuideController controller) {
		super(controller);
	}

	@Override
	protected void launch() {
		myLocationPrompt = new LocationPrompt(host.getActivity().getMainFragment(), 2);
		boolean isWidget = AppContext.getInstance().hasWidgets();
		boolean isHome = AppContext.getInstance().hasWallpaper();
		String message;
		// Widgets take precedence over the wallpaper when the message is chosen. With neither, the
		// guide marks itself skipped and the prompt is never shown.
		if(isWidget) {
			message = Localizer.get("YoWindow widgets are not able to display your current location.");
		}
		else if(isHome) {
			message = Localizer.get("YoWindow Wallpaper is not able to display your current location.");
		} else {
			markSkipped();
			return;
		}
		myLocationPrompt.setMessage(message);
		myLocationPrompt.setCancellable(true);
		myLocationPrompt.changeEvent.subscribe(promptListener);
		myLocationPrompt.show();
		// Stamping the launch time here makes canShowBackgroundLocation suppress the guide for the
		// next 48 hours.
		long time = DateFormatter.now();
		Clock.backgroundLocation.setTime(time);
	}

	@Override
	protected void doFinish() {
		super.doFinish();
		// Only a skipped finish disposes a prompt that is still held.
		if(skipped) {
			if(myLocationPrompt != null) {
				myLocationPrompt.dispose();
				myLocationPrompt = null;
			}
		}
	}

	private EventListener promptListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			Clock.backgroundLocation.setState(myLocationPrompt.result);
			myLocationPrompt = null;

			// The answer is recorded even for a skipped guide, but a skipped guide is not
			// deactivated again.
			if(skipped) {
				return;
			}

			deactivate();
		}
	};

	/**
	 * Returns true only on Q or later, without the permission granted, with the feature enabled,
	 * outside the 48-hour window, with home location enabled, and with a widget or wallpaper
	 * present.
	 */
	public static boolean canShowBackgroundLocation(Activity activity) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return false;
		}

		int status = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		if(status == PackageManager.PERMISSION_GRANTED) {
			// An already granted permission resets the stored time to 0. A later check then passes
			// the interval test, since isUnset(0) is true.
			Clock.backgroundLocation.setTime(0);
			return false;
		}

		if (!Clock.backgroundLocation.isEnabled()) {
			return false;
		}

		long time = DateFormatter.now();
		long lastTime = Clock.backgroundLocation.getTime();
		// Suppressed when the last time is set and less than 48 * 60 * 60 * 1000 =
		// 172,800,000 ms ago.
		if (!DateFormatter.isUnset(lastTime) && time - lastTime < 48 * 60 * 60 * 1000) {
			return false;
		}

		boolean haveWidgets = AppContext.getInstance().hasWidgets();
		boolean haveHome = AppContext.getInstance().hasWallpaper();

		return AppContext.getInstance().getLocationManager().isHomeLocationEnabled() && (haveWidgets || haveHome);
	}
}
