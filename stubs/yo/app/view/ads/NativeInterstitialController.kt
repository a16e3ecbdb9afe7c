// Stand-in for the ad SDK's native interstitial dialog: there is no ad, so the caller goes on at once.
package yo.app.view.ads

import app.main.MainFragment

class NativeInterstitialController(private val fragment: MainFragment) {
    fun openDialog(onClosed: Runnable) {
        onClosed.run()
    }

    fun dispose() {
    }
}
