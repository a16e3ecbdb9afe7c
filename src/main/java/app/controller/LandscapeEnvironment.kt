/*
 * Reads the store through the host on every access, so it always matches the host's current
 * context.
 */
package app.controller

import store.LandscapeStore
import yo.lib.gl.stage.LandscapeHost

/**
 * The landscape host of the app's screen and the store (context) it shows landscapes with.
 */
class LandscapeEnvironment(val host: LandscapeHost) {
    val context: LandscapeStore
        get() = host.context
}
