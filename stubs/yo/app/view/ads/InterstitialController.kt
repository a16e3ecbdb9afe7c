// Stand-in for the ad SDK's interstitial: there is no ad to show, so the caller goes on at once.
package yo.app.view.ads

import app.core.AppController

class InterstitialController(private val app: AppController) {
    fun start() {
    }

    fun showYoInterstitial(onClosed: Runnable) {
        onClosed.run()
    }

    fun dispose() {
    }
}
