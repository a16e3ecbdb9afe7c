// Stand-in for the ad service: no ad network is set up, so ads are never enabled.
package app.ads

object Ads {
    @JvmField
    val state = State()

    class State {
        fun isEnabled(): Boolean = false
    }
}
