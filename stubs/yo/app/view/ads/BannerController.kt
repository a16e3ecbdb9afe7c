// Stand-in for the ad SDK's banner: no ad network is set up, so no banner is ever shown.
package yo.app.view.ads

import app.core.AppController

class BannerController(private val app: AppController) {
    fun start() {
    }

    fun dispose() {
    }
}
