/*
 * Adds the id HOME, "#home", which Location.isGeoLocation checks for.
 */
package nd

import android.content.Context
import location.AppSettings

/**
 * The app's location settings, as the model's parts name them.
 */
class LocationManager(context: Context) : AppSettings(context) {
    companion object {
        const val HOME = "#home"
    }
}
