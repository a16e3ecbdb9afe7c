/*
 * Flies one airplane across the landscape view and, when tapped, makes it fly one to three loops.
 * Each tick turns the plane, eases rotation speed and flight speed toward their targets, and moves
 * worldX/worldY along the heading, scaled by identityDistance / distance. Outside a loop, it calls
 * exited() once the plane leaves the view. The tap handler enters LOOP; tick counts finished turns
 * by watching the angle pass startRotation and returns to IDLE when loopCount reaches zero. The
 * tint is refreshed when the plane is added and on each season or weather change.
 */
package yo.lib.gl.stage.landscape.parts.airplane

import geom.AngleUtils
import landscape.LandscapeContextDelta
import random.RandomUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import util.Directions
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.cos
import kotlin.math.sin

class Airplane(landscapeView: LandscapeView, mc: DisplayObjectContainer) : LandscapeActor(landscapeView, mc) {
    private var loopCount = 0
    private var loopSeen = false
    var rotationSpeed = 0f
    var rotationTargetSpeed = 0f
    private var startRotation = 0f
    private var state = IDLE
    var speed = 0.05f
    var preferredSpeed = 0.05f
    var targetSpeed = 0.05f
    var acceleration = 0.00020000001f
    var manualRotationSpeed = 5f
    var rotationAcceleration = 1.7453293e-6f
    var identityDistance = 1000f
    var identityScale = 0.5f

    private val tapListener = TapListener()

    private val handleTap = object : TapListener.Handler {
        override fun handle(e: PixiEvent) {
            // Only the first tap starts loops; later taps on the same plane do nothing.
            if (loopSeen) return
            loopSeen = true
            rotationTargetSpeed = 0.0026179939f
            rotationAcceleration = 1.7453293e-6f
            // The new target is 3.5 to 5 times the current speed, and tick eases speed toward it.
            targetSpeed = speed * RandomUtils.randomFloat(3.5f, 5f)
            state = LOOP
            // This is kept in [0, 2π), the same range tick uses, so the pass test compares values
            // in the same range.
            startRotation = ((rotation + 2 * Math.PI) % (2 * Math.PI)).toFloat()
            loopCount = 1
            // An r below 0.05 gives 3 loops, an r from 0.05 up to 0.2 gives 2, and any other value
            // gives 1.
            val r = Math.random().toFloat()
            if (r < 0.05) {
                loopCount = 3
            } else if (r < 0.2) {
                loopCount = 2
            }

        }
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {

        override fun onEvent(e: DeltaEvent?) {
            val event = e as DeltaEvent
            // A disposed plane ignores late context changes.
            if (isDisposed) return
            val delta = event.delta as LandscapeContextDelta
            if (delta.seasonChanged || delta.weather) {
                updateLight()
            }
        }
    }

    init {
        // ourCounter is shared by all airplanes, so names are numbered in creation order.
        name = "airplane-" + ourCounter++
        setMcDirection(1)
        distance = 1000f
        interactive = true
    }

    private fun updateLight() {
        // The plane is lit as if it stood 1000 units farther than its distance.
        val zOffset = 1000f
        val transform = requestColorTransform()
        landscapeView.context.fillColorTransform(transform, distance + zOffset)
        applyColorTransform()
    }

    protected override fun doAdded() {
        super.doAdded()
        landscapeView.context.onChange.add(onLandscapeContextChange)
        tapListener.listen(this, handleTap)
        updateLight()
    }


    protected override fun doRemoved() {
        landscapeView.context.onChange.remove(onLandscapeContextChange)
        tapListener.stop()
        super.doRemoved()
    }

    fun down() {
        // The step is scaled by Directions.sign(direction), so the turn depends on which way the
        // plane faces; up applies the same step with the opposite sign.
        rotation += manualRotationSpeed * Directions.sign(direction)
    }

    override fun setColor(value: Int) {
        container.getChildByName("color").color = value
    }

    fun up() {
        rotation -= manualRotationSpeed * Directions.sign(direction)
    }

    override fun tick(t: Long) {
        super.tick(t)
        var reset = false
        if (rotationSpeed != 0f) {
            var dRotation = -rotationSpeed * Directions.sign(direction) * t
            // Angles are kept within [0, 2π)
            val rotation0 = ((rotation + 2 * Math.PI) % (2 * Math.PI)).toFloat()
            val rotation1 = ((rotation0 + dRotation + 2 * Math.PI) % (2 * Math.PI)).toFloat()
            // A loop is complete once the rotation passes the start angle
            reset = AngleUtils.isBetween(rotation0, rotation1, startRotation, dRotation < 0) || rotation1 == startRotation
            // If the angle crosses π while one loop is left, the rotation target and acceleration
            // are lowered, so the final turn slows down.
            if (AngleUtils.isBetween(rotation0, rotation1, Math.PI.toFloat(), dRotation < 0) || rotation1 == Math.PI.toFloat()) {
                if (loopCount == 1) {
                    rotationTargetSpeed = 0.0006981317f
                    rotationAcceleration = 1.0471975e-6f
                }
            }

            rotation = rotation1
        }
        if (state == LOOP) {
            if (rotationSpeed != rotationTargetSpeed) {
                // Steps rotationSpeed toward its target. The product is positive only while the
                // step stops short of the target; otherwise the speed snaps to the target. For
                // example, going from 0 toward 0.0026179939 with t = 16 adds about 2.79e-5 per
                // tick, so it takes about 94 ticks.
                var dRotationSpeed = t * if (rotationSpeed < rotationTargetSpeed) rotationAcceleration else -rotationAcceleration
                if ((rotationTargetSpeed - (rotationSpeed + dRotationSpeed)) * dRotationSpeed > 0) {
                    rotationSpeed += dRotationSpeed
                } else {
                    rotationSpeed = rotationTargetSpeed
                }
            }
            // reset is only computed while the plane rotates, so a loop counts only when the angle
            // comes back past startRotation.
            if (reset) {
                loopCount--
                if (loopCount == 0) {
                    state = IDLE
                    rotationSpeed = 0f
                    rotationTargetSpeed = 0f
                } else if (Math.random() < 0.5 && loopCount == 1) {
                    targetSpeed *= 1.2f
                }

            }
        }
        if (speed != targetSpeed) {
            // Uses the same clamped easing as rotation speed, driven by acceleration.
            val dSpeed = t * if ((speed < targetSpeed)) acceleration else -acceleration
            if ((targetSpeed - (speed + dSpeed)) * dSpeed > 0) {
                speed += dSpeed
            } else {
                speed = targetSpeed
            }
        }
        // Farther planes move fewer world units per tick. At distance 2000 with identityDistance
        // 1000, zScale is 0.5.
        val zScale = identityDistance / distance
        // Direction 2 turns the heading by π. At rotation 0, direction 1 gives dx = -1 (moving
        // left) and direction 2 gives dx = 1 (moving right).
        val angle: Double = if (direction == 2) (rotation + Math.PI.toFloat()).toDouble()
        else rotation.toDouble()
        val dy = (-sin(angle)).toFloat()
        val dx = (-cos(angle)).toFloat()
        val stepX = dx * speed * t * zScale
        worldX += stepX
        worldY += dy * speed * t * zScale
        // The exit edge follows the sign of the horizontal step. A plane in the middle of a loop
        // is not exited, even when it is off screen.
        if (stepX < 0) {
            if (worldX + width < 0 && state != LOOP) {
                exited()
            }
        } else {
            if (worldX - width > landscapeView.width && state != LOOP) {
                exited()
            }
        }
    }

    companion object {
        private var ourCounter = 0
        var IDLE = 0
        var LOOP = 1
    }
}
