/*
 * Shares one binder that shows a weather icon frame in a RemoteViews image by setting the drawable
 * and then its level to the frame index.
 */
package be;

import android.widget.RemoteViews;

import yo.app.R;

/**
 * Puts weather icons into RemoteViews: the icon's frame (a WeatherIcon frame index) is the image
 * level of the weather icon drawable.
 */
public class IconBinder {
    public static IconBinder instance = new IconBinder();

    /**
     * The first frame of the icon style in use; there is one style, from frame 0.
     */
    private int iconOffset = 0;

    public void bindIcon(RemoteViews views, int viewId, String iconSet, int iconId) {
        views.setImageViewResource(viewId, R.drawable.weather_icon);
        views.setInt(viewId, "setImageLevel", iconId);
    }

    /**
     * Both getters give the offset, which nothing here changes from 0.
     */
    public int currentStyle() {
        return iconOffset;
    }

    public int getIconOffset() {
        return iconOffset;
    }
}
