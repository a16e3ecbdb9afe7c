/*
 * Moves the moment back to live time, calling apply() only when the moment was not already live.
 */
package landscapemodel

import app.moment.MomentModel

/**
 * The time the landscape shows: live, or a moment the user moved to.
 */
class LandscapeModel(private val momentModel: MomentModel) {
    fun resetToLive() {
        val moment = momentModel.moment
        if (moment.isLive()) return
        moment.setLive()
        moment.apply()
    }
}
