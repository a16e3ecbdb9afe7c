/*
 * Applies the scheme once on start and again on each landscape switch on the host, reading whether
 * it is day from the host's environment at that moment. The colour is always white; only alpha
 * changes, 1 by day and 0.8 by night. dispose removes the listener but leaves the last applied
 * scheme in the UiManager.
 */
package ui

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.LandscapeHost

/**
 * Keeps the UI scheme in step with the landscape on the host: a day scheme while it is day there,
 * a night one otherwise, with the text colour and alpha the HUD reads.
 */
class UiSchemeController(private val uiManager: UiManager, private val host: LandscapeHost) {
    private val onSwitch = EventListener<Event> { apply() }

    fun start() {
        host.onLandscapeSwitch.add(onSwitch)
        apply()
    }

    private fun apply() {
        val isDay = host.context.environment.isDay()
        uiManager.scheme = if (isDay) "day" else "night"
        uiManager.setValue("color", 0xffffff)
        uiManager.setValue("alpha", if (isDay) 1f else 0.8f)
    }

    fun dispose() {
        host.onLandscapeSwitch.remove(onSwitch)
    }
}
