/*
 * Places a house-smoke effect at a spot in the landscape and runs it only while the part is
 * playing and a fire monitor reports "on". When the part starts it builds a FireMonitor from a
 * list of on/off time events and a HouseSmoke from the "Puff2" textures of the shared sprite tree.
 * The events are the ones passed to setEvents, or random ones if none were given. doAttach uses
 * both objects, so it relies on doStart having run first. Weather and light changes feed
 * temperature, wind and colour into the smoke, and fire, play and weather changes all go through
 * validateLife to fill or clear the puffs.
 */
package yo.lib.gl.stage.landscape.parts

import m6.RuntimeFlags
import landscape.LandscapeContextDelta
import store.LandscapeStore
import random.RandomUtils
import rs.lib.mp.event.EventListener
import time.FireMonitor
import time.TimeEvent
import util.ObjectUtils
import yo.lib.gl.effects.smoke.HouseSmoke
import yo.lib.mp.gl.core.CoreGlStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart

class HouseSmokePart @JvmOverloads constructor(distance: Float, name: String? = "smoke") : LandscapePart(name) {
    private var x = 0f
    private var y = 0f
    private lateinit var events: List<TimeEvent>
    lateinit var smoke: HouseSmoke
    private lateinit var fireMonitor: FireMonitor
    /**
     * Re-checks whether smoke should run on each fire-state change; it is registered in doAttach
     * and unregistered in doDetach.
     */
    private val onFireChange = object : EventListener<TimeEvent> {
        override fun onEvent(value: TimeEvent) {
            validateLife()
        }
    }

    init {
        super.setDistance(distance)
    }

    /**
     * If root is playing and fire is on, we have to create smoke puffs,
     * otherwise we need to dispose existing puffs
     */
    private fun checkLife(): Boolean {
        var on = true
        if (!isPlay) on = false
        if (on) on = ObjectUtils.isEqual(fireMonitor.getState(), "on")
        // Either debug flag forces smoke on, even when paused or when the fire is off.
        return on || DEBUG || RuntimeFlags.debug
    }

    /**
     * Builds three on/off windows. Their starts fall in 7–9, 13–15 and 17–21, and each end lies at
     * least 0.5 after its start and no later than 10, 16 and 23. For example, begin1 = 8 gives
     * end1 between 8.5 and 10.
     */
    private fun randomiseEvents() {
        val e = ArrayList<TimeEvent>()
        var begin1 = RandomUtils.randomFloat(7f, 9f)
        var end1 = RandomUtils.randomFloat(begin1 + 0.5f, 10f)
        e.add(TimeEvent(begin1, "on"))
        e.add(TimeEvent(end1, "off"))

        var begin2 = RandomUtils.randomFloat(13f, 15f)
        var end2 = RandomUtils.randomFloat(begin2 + 0.5f, 16f)
        e.add(TimeEvent(begin2, "on"))
        e.add(TimeEvent(end2, "off"))

        var begin3 = RandomUtils.randomFloat(17f, 21f)
        var end3 = RandomUtils.randomFloat(begin3 + 0.5f, 23f)
        e.add(TimeEvent(begin3, "on"))
        e.add(TimeEvent(end3, "off"))

        events = e

    }

    private fun update() {
        var windSpeed = context.windSpeed
        // A NaN wind is treated as calm, and a NaN temperature falls back to DEFAULT_TEMPERATURE
        // (10).
        if (windSpeed.isNaN()) windSpeed = 0f
        var temperature = context.weather.temperature.getValue()
        if (temperature.isNaN()) temperature = DEFAULT_TEMPERATURE
        if (DEBUG) temperature = -20f
        smoke.temperature = temperature
        updateLight()
        if (smoke.windSpeed != windSpeed) {
            smoke.windSpeed = windSpeed
        }
        // Called last, so an attach or weather update also decides whether puffs should exist.
        validateLife()
    }

    private fun updateLight() {
        val colorTransform = smoke.requestColorTransform()
        LandscapeStore.updateColorTransform(context, colorTransform, distance)
        smoke.applyColorTransform()
    }

    /**
     * Returns early when the smoke already matches the needed state, so repeated calls do not
     * repopulate. Switching off clears the puffs before stopping, and switching on populates them
     * before playing.
     */
    private fun validateLife() {

        val needLife = checkLife()
        if (smoke.play == needLife) return

        if (!needLife) smoke.clearPuffs()

        if (needLife) smoke.populate()
        smoke.setPlay(needLife)
    }

    override fun doAttach() {
        container.addChild(smoke)
        fireMonitor.onChange.add(onFireChange)
        update()
    }

    override fun doDetach() {
        container.removeChild(smoke)
        fireMonitor.onChange.remove(onFireChange)
    }

    override fun doDispose() {
        // The fire monitor and smoke exist only after doStart, so a part that never started has
        // nothing to dispose.
        if (!isStarted) return

        fireMonitor.dispose()
        smoke.dispose()
    }

    /**
     * A full or weather change runs the whole update, while a light-only change just recolours the
     * smoke.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.weather) {
            update()
        } else if (delta.light) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        validateLife()
    }

    override fun doStart() {
        // Events given through setEvents before start are kept; a later setEvents call does not
        // reach the already-built monitor.
        if (!::events.isInitialized) randomiseEvents()
        fireMonitor = FireMonitor()
        fireMonitor.setEvents(events)
        fireMonitor.setTime(context.environment.time)

        val coreTexturesRepo = CoreGlStage.getThreadInstance().coreTexturesRepo
        val texture = checkNotNull(coreTexturesRepo.landscapeShareTask.spriteTree)
        smoke = HouseSmoke(texture.getTexturesForKey("Puff2"))

        smoke.rotationEnabled = false

        smoke.x = vectorScale * x
        smoke.y = vectorScale * y
    }

    fun setEvents(value: List<TimeEvent>) {
        events = value
    }

    fun setLocation(x: Float, y: Float) {
        this.x = x
        this.y = y
        // When the part is not attached, only the stored coordinates change; doStart copies them
        // into the smoke.
        if (isAttached) {
            smoke.x = vectorScale * x
            smoke.y = vectorScale * y
        }
    }

    companion object {
        private const val DEFAULT_TEMPERATURE = 10f
        var DEBUG = false

        @JvmStatic
        fun add(parent: LandscapePart, x: Float, y: Float, distance: Float) {
            // Adds nothing when landscapes are disabled.
            if (Landscape.isDisabled()) return
            val part = HouseSmokePart(distance)
            part.setLocation(x, y)
            parent.add(part)
        }
    }
}
