/*
 * A small weather widget whose public fields are filled in first and then turned into RemoteViews.
 * The views hold a background image with alpha and tint, a weather icon, three text lines and a
 * root click intent. When useSystemTheme is set, the background and text colors are left to the
 * layout.
 */
package rg;

import android.app.PendingIntent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import be.IconBinder;
import ce.RemoteViewUtils;

import pg.WidgetModel;

import yo.app.R;

public class SmallInspectorWidget extends WidgetModel {
	public String temperatureText;
	public String topText;
	public String bottomText;
	public String iconPackage;
	public int iconCode;
	public boolean iconVisible;
	public PendingIntent clickIntent;
	public boolean useSystemTheme;

	public SmallInspectorWidget() {
		setLayout(R.layout.small_inspector_layout);
	}

	@Override
	public RemoteViews buildRemoteViews() {
		RemoteViews views = new RemoteViews(this.context.getPackageName(), this.layoutId);
		if (!this.useSystemTheme) {
			views.setInt(R.id.widget_background, "setBackgroundColor", Color.TRANSPARENT);
			views.setImageViewResource(R.id.widget_background, this.backgroundResId);
			// The fractional alpha is scaled to the 0–255 range. For example, 0.5 becomes 127.
			RemoteViewUtils.setImageAlpha(views, R.id.widget_background, (int) (255 * this.backgroundAlpha));
			// ORing with Color.BLACK sets the alpha byte to full, so the tint is opaque and
			// transparency comes only from the image alpha.
			RemoteViewUtils.setColorFilter(views, R.id.widget_background, Color.BLACK | this.backgroundColor);
		}
		// INVISIBLE rather than GONE keeps the icon's space, so the text does not shift.
		views.setViewVisibility(R.id.weather_icon, (this.iconVisible) ? View.VISIBLE : View.INVISIBLE);
		if (this.iconVisible) IconBinder.instance.bindIcon(views, R.id.weather_icon, this.iconPackage, this.iconCode);
		setTextWithColor(views, R.id.temperature, this.temperatureText);
		setTextWithColor(views, R.id.top, this.topText);
		setTextWithColor(views, R.id.bottom, this.bottomText);
		views.setOnClickPendingIntent(R.id.root, this.clickIntent);
		return views;
	}

	/**
	 * Null text leaves the layout's current text. The color is still applied unless the system
	 * theme is used.
	 */
	private void setTextWithColor(RemoteViews views, int resId, String text) {
		if (text != null) views.setTextViewText(resId, text);
		if (!this.useSystemTheme) views.setTextColor(resId, Color.BLACK | this.textColor);
	}
}
