/*
 * Holds the landscape host and sizes it on apply(); before setHost() is called, apply() does
 * nothing.
 */
package layout

import yo.lib.gl.stage.LandscapeHost

/**
 * Gives the landscape host the whole area of its screen.
 */
class HostLayout {
    private var host: LandscapeHost? = null

    fun setHost(host: LandscapeHost) {
        this.host = host
    }

    fun apply(width: Float, height: Float) {
        host?.setSize(width, height)
    }
}
