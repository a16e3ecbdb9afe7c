/*
 * Holds the data of one placed widget in public fields, which are read directly or through
 * getters. isEnabled and isControlsVisible both return controlsVisible, which starts as true. Each
 * instance owns its own ForecastStyle.
 */
package kg;

import app.widget.forecast.ForecastStyle;

/**
 * One widget on the home screen: its id, which of the app's widgets it is (the index of its
 * provider), the location it shows, its name and its own style.
 */
public class WidgetInstance {
    public int widgetId;
    public int providerId;
    public int targetId;
    public String locationId;
    public String name;
    public boolean controlsVisible = true;
    private final ForecastStyle settings = new ForecastStyle();

    public boolean isControlsVisible() {
        return controlsVisible;
    }

    public boolean isEnabled() {
        return controlsVisible;
    }

    public String locationId() {
        return locationId;
    }

    public ForecastStyle getSettings() {
        return settings;
    }
}
