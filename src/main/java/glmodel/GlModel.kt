/*
 * Pairs a location with its moment model. setPlay switches the moment model on or off, and dispose
 * releases the moment model before the location.
 */
package glmodel

import app.moment.MomentModel
import nd.Location

/**
 * The model the app's GL screen shows: one location and the moment model of its time and weather.
 */
class GlModel(val location: Location, val momentModel: MomentModel) {
    fun currentLocation(): Location = location

    /**
     * While played, the moment model follows the location and its live time.
     */
    fun setPlay(value: Boolean) {
        momentModel.setEnabled(value)
    }

    fun dispose() {
        momentModel.dispose()
        location.dispose()
    }
}
