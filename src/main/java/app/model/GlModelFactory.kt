/*
 * Each create() makes a fresh Location on the host's location manager and a moment model over it,
 * both given "app". The moment model is enabled before start(), so the returned GlModel gets one
 * that is already running.
 */
package app.model

import app.moment.MomentModel
import glmodel.GlModel
import host.HostModel
import nd.Location

/**
 * Makes the GL screen's model on the host model's locations; its moment model runs from the start.
 */
class GlModelFactory(private val hostModel: HostModel) {
    fun create(): GlModel {
        val location = Location(hostModel.locationManager, "app")
        val momentModel = MomentModel(location, "app")
        momentModel.setEnabled(true)
        momentModel.start()
        return GlModel(location, momentModel)
    }
}
