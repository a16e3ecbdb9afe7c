/*
 * Wraps a LandscapeHost built on the given store, so that a subclass for one screen can set the
 * landscape, switch playback and react to offset and settings changes. disposeLandscape turns
 * playback off before it disposes the host.
 */
package render

import store.LandscapeStore
import yo.lib.gl.stage.LandscapeHost
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * Holds a landscape host on its own store, for a screen that shows one landscape.
 */
abstract class BaseLandscapeController(val landscapeContext: LandscapeStore) {
    /**
     * Built once from the store when the controller is made; setLandscape only swaps the landscape
     * that this one host shows.
     */
    val landscapeHost = LandscapeHost(landscapeContext)

    /**
     * The landscape plays from the start when the screen is shown.
     */
    fun applyInitialState(play: Boolean) {
        landscapeHost.setContentPlay(play)
    }

    open fun setLandscape(landscape: Landscape) {
        landscapeHost.landscape = landscape
    }

    abstract fun onXOffsetChanged()

    abstract fun onSettingsChanged()

    fun disposeLandscape() {
        landscapeHost.setContentPlay(false)
        landscapeHost.dispose()
    }
}
