/*
 * dispose drops the store reference; later calls have no further effect.
 */
package app.controller

import store.LandscapeStore

/**
 * Watches the landscape store of the app's screen while it lives; it holds nothing to release but
 * the store reference.
 */
class NanoMonitor(private var store: LandscapeStore?) {
    fun dispose() {
        store = null
    }
}
