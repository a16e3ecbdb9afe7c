/*
 * Sets up a weather location named "notification" with its data marked ready, starts a moment
 * model on it, and copies that model's moment into now at construction. dispose releases the
 * moment model before the location and nulls both, so the getters return null afterwards.
 */
package app.widget.forecast;

import k9.AppContext;
import nd.Location;
import app.moment.MomentModel;
import rs.lib.mp.time.Moment;

public class NotificationModel {
    private Moment now = new Moment();
    private Location weatherModel;
    private MomentModel momentModel;

    NotificationModel () {
        weatherModel = new Location(AppContext.getInstance().getLocationManager(), "notification");
        weatherModel.weather.data.ready = true;

        momentModel = new MomentModel(weatherModel,"Notification moment model");
        momentModel.start();
        now.assign(momentModel.moment);
    }

    public void dispose() {
        momentModel.dispose();
        momentModel = null;

        weatherModel.dispose();
        weatherModel = null;
    }

    public Location getWeatherModel() {
        return weatherModel;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    Moment getNow() {
        return now;
    }
}
