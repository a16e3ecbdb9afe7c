package glmodel

import app.moment.MomentModel
import landscapemodel.LandscapeModel
import nd.Location

/**
 * The model the app's GL screen shows: one location, the moment model of its time and weather,
 * the landscape's own time (live or set by the user) and the display mode.
 */
class GlModel(val location: Location, val momentModel: MomentModel) {
    val landscapeModel = LandscapeModel(momentModel)
    val displayController = DisplayController()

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

    /**
     * The display mode of the moment's weather, from the app's display settings.
     */
    inner class DisplayController {
        var mode = 0
            private set

        fun setDisplayMode(value: Int) {
            if (mode == value) return
            mode = value
            momentModel.invalidate()
        }
    }
}
