/*
 * Lets the user pick one of six home-screen widget types from a dialog and asks the launcher to
 * pin the chosen one. Choosing an entry records its label and pending entry, then requests the
 * pin, but only on API 26+ with launcher support. That request registers a one-shot broadcast
 * receiver for the pin-success callback and a one-shot listener on the widget manager's
 * controllerSignal. The receiver shows a toast. The listener writes the recorded label as the name
 * of the widget whose controller id it receives, then refreshes that controller. release removes
 * whichever of the two is still registered.
 */
package app.widget;

import a6.PendingIntentCompat;

import locale.Localizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import a6.DpConverter;

import k9.AppContext;

import rs.lib.mp.event.EventListener;

import resources.ResourceDrawables;

import yo.app.R;
import yo.widget.WidgetController;
import yo.widget.clock.ClockSmallWidgetConfigurationActivity;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetConfigurationActivity;
import yo.widget.small.NanoWidgetProvider;

/**
 * Shows a dialog to select a widget to pin to the home screen.
 */
public class WidgetPicker {
	/**
	 * Non-null only between requestPin and its success broadcast or release.
	 */
	private PinReceiver pinReceiver;
	private Activity activity;
	/**
	 * The label of the last chosen entry. It is applied when the next controller event arrives.
	 */
	private String widgetName;
	private EventListener<Integer> pinSuccessListener;
	/**
	 * Set after each pick. onPinSuccess shows its toast only while this is non-null, then clears
	 * it.
	 */
	private WidgetEntry pendingWidget;

	public WidgetPicker(Activity activity) {
		this.activity = activity;
	}

	private void onPinSuccess(Context context, Intent intent) {
		// The receiver is unregistered first, so it stays one-shot even when the checks below
		// return early.
		unregisterReceiver();

		// A missing extra yields -1, and then no toast is shown.
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		if (widgetId == -1) {
			return;
		}

		if (pendingWidget == null) {
			return;
		}
		String message = Localizer.localize("The widget has been added to Home Screen");
		Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		toast.show();
		pendingWidget = null;
	}

	/**
	 * Applies the chosen name to the widget once its controller exists.
	 */
	private void applyNameToWidget(Integer widgetId) {
		if (widgetName == null) return;
		// Renames the store entry for this id, then refreshes the controller if one exists so the
		// new name is used.
		AppContext.getInstance().getWidgetManager().getStore().get(widgetId).name = widgetName;
		WidgetController controller = AppContext.getInstance().getWidgetManager().getController(widgetId);
		if (controller != null) {
			controller.forceRefresh();
		}
	}

	private void requestPin(WidgetEntry widgetEntry) {
		Activity activity = this.activity;
		AppWidgetManager awm = (AppWidgetManager) activity.getSystemService(Context.APPWIDGET_SERVICE);
		ComponentName cn = new ComponentName(activity, widgetEntry.providerClass);

		// On older APIs or without launcher support nothing is registered or requested.
		// onWidgetChosen still records the name and the pending entry.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && awm.isRequestPinAppWidgetSupported()) {
			BroadcastReceiver receiver = pinReceiver = new PinReceiver(this);
			// The filter action and the intent action must match. setPackage limits delivery to
			// this app, and from API 33 the receiver takes broadcasts of this app only.
			IntentFilter filter = new IntentFilter("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS");
			// From API 33 the receiver is registered as not exported.
			if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			else activity.registerReceiver(receiver, filter);
			Intent intent = new Intent("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS");
			intent.setPackage(activity.getPackageName());
			// The system adds EXTRA_APPWIDGET_ID to this intent when pinning succeeds, so it must be
			// mutable. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across picks.
			PendingIntent successCallback = PendingIntentCompat.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			// The listener is registered before the pin request, so a controller created right
			// after pinning is not missed. A repeat pick does not add a second listener.
			registerPinListener();

			awm.requestPinAppWidget(cn, null, successCallback);
		}
	}

	private void registerPinListener() {
		if (pinSuccessListener != null) return;
		pinSuccessListener = new PinSuccessListener();
		AppContext.getInstance().getWidgetManager().controllerSignal.addListener(pinSuccessListener);
	}

	private void unregisterReceiver() {
		// Clearing the field makes a second call, for example from release after a success, a
		// no-op.
		if (pinReceiver != null && activity != null) {
			activity.unregisterReceiver(pinReceiver);
			pinReceiver = null;
		}
	}

	private void unregisterPinListener() {
		// Clearing the field makes repeat calls no-ops.
		if (pinSuccessListener == null) return;
		AppContext.getInstance().getWidgetManager().controllerSignal.removeListener(pinSuccessListener);
		pinSuccessListener = null;
	}

	public void release() {
		unregisterReceiver();
		unregisterPinListener();
	}

	private void onWidgetChosen(List<WidgetEntry> entries, DialogInterface dialog, int position) {
		// The chosen widget's name is given to the widget once its controller exists.
		widgetName = entries.get(position).label;
		requestPin(entries.get(position));
		// Recorded after the pin request. onPinSuccess reads it when the broadcast arrives.
		pendingWidget = entries.get(position);
		// A single-choice list does not close on its own, so the dialog is dismissed here.
		dialog.dismiss();
	}

	public void showWidgetPicker() {
		Activity activity = this.activity;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(Localizer.localize("Select a widget"));
		final List<WidgetEntry> entries = new ArrayList<>();
		entries.add(new WidgetEntry(R.drawable.nano_widget_preview,
				Localizer.localize("Small"), NanoWidgetProvider.class,
				NanoWidgetConfigurationActivity.class));
		entries.add(new WidgetEntry(R.drawable.mini_widget_preview,
				Localizer.localize("Medium"), MiniWidgetProvider.class,
				MiniWidgetConfigurationActivity.class));
		entries.add(new WidgetEntry(R.drawable.forecast_widget_preview,
				Localizer.localize("Forecast"), ForecastWidgetProvider.class,
				ForecastWidgetConfigurationActivity.class));
		entries.add(new WidgetEntry(R.drawable.inspector_widget_preview,
				Localizer.localize("Inspector"), InspectorWidgetProvider.class,
				InspectorWidgetConfigurationActivity.class));
		entries.add(new WidgetEntry(R.drawable.clock_widget_preview,
				Localizer.localize("Clock"), ClockWidgetProvider.class,
				ClockWidgetConfigurationActivity.class));
		entries.add(new WidgetEntry(R.drawable.clock_small_widget_preview,
				Localizer.localize("Small clock"), ClockSmallWidgetProvider.class,
				ClockSmallWidgetConfigurationActivity.class));

		LayoutInflater inflater = LayoutInflater.from(activity);
		// Checked index 0 preselects the first entry. Tapping any row calls onWidgetChosen right
		// away.
		builder.setSingleChoiceItems(new BaseAdapter() {
			@Override
			public int getCount() {
				return entries.size();
			}

			@Override
			public Object getItem(int position) {
				return entries.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row view is reused. Only its title and image are reset.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.widget_select_list_item, parent, false);
				}
				WidgetEntry entry = (WidgetEntry)getItem(position);
				((TextView)convertView.findViewById(R.id.title)).setText(entry.label);
				ImageView imageView = (ImageView)convertView.findViewById(R.id.image);
				Drawable d = ResourceDrawables.load(activity, entry.previewResource);
				int maxHeight = activity.getResources().getDimensionPixelSize(R.dimen.list_item_height);
				int maxWidth = DpConverter.dpToPx(activity,100);
				// fit the preview into maxWidth x maxHeight keeping its aspect ratio
				float s1 = (float)maxHeight/(float)d.getIntrinsicHeight();
				float s2 = (float)maxWidth/(float)d.getIntrinsicWidth();
				if (s1 < s2) {
					maxWidth = Math.round(s1 * d.getIntrinsicWidth());
				}
				else {
					maxHeight = Math.round(s2 * d.getIntrinsicHeight());
				}
				// Picasso loads the preview resource resized to the computed box.
				Picasso.get().load(entry.previewResource).resize(maxWidth, maxHeight).into(imageView);
				return convertView;
			}
		}, 0, (dialog, position) -> WidgetPicker.this.onWidgetChosen(entries, dialog, position));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private static class WidgetEntry {
		public int previewResource;
		public String label;
		public Class providerClass;

		/**
		 * configurationClass is accepted but not stored.
		 */
		public WidgetEntry(int previewResource, String label, Class providerClass, Class configurationClass) {
			this.previewResource = previewResource;
			this.label = label;
			this.providerClass = providerClass;
		}

	}

	/**
	 * Forwards the pin-success broadcast to its picker, which unregisters this receiver.
	 */
	public static class PinReceiver extends BroadcastReceiver {
		private final WidgetPicker owner;

		public PinReceiver(WidgetPicker owner) {
			this.owner = owner;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			owner.onPinSuccess(context, intent);
		}
	}

	/**
	 * Once a controller is created for the pinned widget, applies the widget name if one is set.
	 */
	private class PinSuccessListener implements EventListener<Integer> {
		/**
		 * The listener removes itself first, so only the first controller event after registration
		 * receives the name.
		 */
		@Override
		public void onEvent(Integer controllerId) {
			unregisterPinListener();
			applyNameToWidget(controllerId);
		}
	}
}
