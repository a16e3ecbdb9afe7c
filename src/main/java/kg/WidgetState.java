/*
 * Builds the live data of one widget from its WidgetInstance. It makes a Location set to the
 * instance's location id and a started MomentModel over that location, and the widget reads its
 * weather from the model. release() disposes both and is the counterpart of the constructor.
 */
package kg;

import app.moment.MomentModel;
import app.widget.forecast.ForecastStyle;
import k9.AppContext;
import nd.Location;
import weather.MomentWeather;

/**
 * What one widget shows: its location, selected when the widget is made, and the moment model of
 * that location with its weather.
 */
public class WidgetState {
    public final Location location;
    public final MomentWeather weather;
    private final WidgetInstance instance;
    private final MomentModel momentModel;

    public WidgetState(WidgetInstance instance) {
        this.instance = instance;
        // For widget id 7 the name is "widget 7", shared by this widget's own Location and
        // MomentModel.
        String name = "widget " + instance.widgetId;
        location = new Location(AppContext.getInstance().getLocationManager(), name);
        location.select(instance.locationId);
        momentModel = new MomentModel(location, name);
        momentModel.start();
        weather = momentModel.weather;
    }

    public WidgetInstance getInstance() {
        return instance;
    }

    public WidgetInstance getWidgetInstance() {
        return instance;
    }

    public Location getLocation() {
        return location;
    }

    public WidgetState getData() {
        return this;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    /**
     * The widget's own style, which gives its background.
     */
    public ForecastStyle getBackgroundMode() {
        return instance.getSettings();
    }

    public void release() {
        // The model is built over the location, so it is disposed before the location.
        momentModel.dispose();
        location.dispose();
    }
}
