/*
 * Spawns airplanes into the landscape at random intervals and disposes of them on detach. doInit
 * must run first, since it creates the DelayScript on the context ticker. Attaching starts a
 * random delay, and each finish spawns one plane and schedules the next delay. Each plane gets a
 * random height, distance, tilt and direction, is nested into the landscape at its distance, and
 * stays in planes until its onDisposed signal removes it. The special event "spawnAirplane" adds a
 * plane at once and leaves the schedule alone.
 */
package yo.lib.gl.stage.landscape.parts.airplane

import random.RandomUtils
import rs.lib.gl.actor.Actor2dEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.script.DelayScript
import rs.lib.mp.script.Script
import range.FloatRange
import core.Log
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.mp.gl.core.CoreGlStage
import yo.lib.mp.gl.landscape.core.LandscapePart

class AirplanesPart : LandscapePart() {
    private var debugPlane: Airplane? = null
    private lateinit var delayScript: DelayScript
    @JvmField
    var yRange = FloatRange(500.0f, 850f)
    @JvmField
    var distanceRange: FloatRange = FloatRange(400f, 2500f)
    @JvmField
    var identityDistance = 1000f
    @JvmField
    var identityScale = 0.5f
    @JvmField
    var color = 0xc0ac89
    private val planes = ArrayList<Airplane>()
    private var delayRange = DELAY_RANGE

    private val onDelay = object : EventListener<Script.FinishEvent> {
        override fun onEvent(event: Script.FinishEvent?) {
            // A finish from a cancelled delay neither spawns a plane nor reschedules.
            if (delayScript.isCancelled) return
            spawn()
            scheduleSpawn()
        }
    }

    private val onPlaneDisposed = object : EventListener<Actor2dEvent> {
        override fun onEvent(e: Actor2dEvent?) {
            val actor = (e as Actor2dEvent).actor as LandscapeActor
            // The listener removes itself, so the plane's signal no longer points at this part.
            actor.onDisposed.removeListener(this)
            val i = planes.indexOf(actor)
            if (i == -1) {
                Log.i("plane not found")
                return
            }
            planes.removeAt(i)
        }
    }

    private fun scheduleSpawn() {
        // Cancelling first keeps a single pending delay.
        if (delayScript.isRunning) {
            delayScript.cancel()
        }
        // The delay is drawn between 5000 and 480000, the bounds of DELAY_RANGE.
        delayScript.delay = RandomUtils.randomLongFromRange(delayRange)
        delayScript.start()
    }

    protected override fun doAttach() {
        scheduleSpawn()
    }

    protected override fun doDetach() {
        if (delayScript.isRunning) {
            delayScript.cancel()
        }
        // Disposing a plane removes it from the list through onPlaneDisposed
        val l = planes.size
        for (i in 0 until l) {
            // Each pass takes the last plane, so the list can shrink under the loop; l fixes the
            // count at the starting size.
            val plane = planes[planes.size - 1]
            plane.dispose()
        }
    }

    protected override fun doDispose() {
        delayScript.onFinishSignal.remove(onDelay)
    }

    protected override fun doInit() {
        val ticker = context.ticker
        delayScript = DelayScript(1000)
        delayScript.ticker = ticker
        delayScript.onFinishSignal.add(onDelay)
        delayScript.isPlay = true
    }

    protected override fun doSpecialEvent(event: String?): Boolean {
        // The spawn is immediate and does not restart the delay; returning true marks the event as
        // handled.
        if (event == "spawnAirplane") {
            spawn()
            return true
        }
        return false
    }

    fun spawn() {
        val y = RandomUtils.randomFromRange(yRange) * vectorScale
        val treeStore = CoreGlStage.getThreadInstance().coreTexturesRepo.aircraftsTask.spriteTree
            ?: throw IllegalStateException("Required value was null.")
        val mc = treeStore.buildTreeByKey("AirplaneMc") as DisplayObjectContainer
        val plane = Airplane(view, mc)
        plane.color = color
        plane.identityDistance = identityDistance
        plane.identityScale = identityScale
        plane.distance = RandomUtils.randomFromRange(distanceRange)
        // For example, distance 2000 with identityDistance 1000 and identityScale 0.5 gives scale
        // 0.25, so nearer planes are drawn larger.
        plane.scale = plane.identityDistance / plane.distance * plane.identityScale
        plane.autoSizeAndHitArea()
        plane.speed = vectorScale * 0.07f
        plane.manualRotationSpeed = 0.1308997f
        plane.rotation = 0f
        // In 30% of spawns the plane tilts by a random -5° to 5°, converted to radians.
        if (Math.random() < 0.3) plane.rotation = (RandomUtils.randomFloat(-5f, 5f) * Math.PI / 180).toFloat()
        plane.direction = if (Math.random() < 0.5) 1 else 2

        // The plane starts half a width outside the edge it enters from. Direction 2 enters at the
        // left and flies right; direction 1 enters at the right.
        plane.worldX = if (plane.direction == 2) -plane.width / 2 else view.width + plane.width / 2
        plane.worldY = y
        landscape.nestAtDistance(container, plane, plane.distance)
        debugPlane = plane
        // When the plane is disposed, this listener takes it out of planes.
        plane.onDisposed.add(onPlaneDisposed)
        planes.add(plane)

    }

    companion object {
        private val DELAY_RANGE = FloatRange(5000f, 2 * 4 * 60 * 1000f)
    }
}
