/*
 * Animates a floating actor whose "body" and "face" children fade in, bob up and down, and fade
 * out after a life timer runs out. start() records the base Y and arms the timer. Each tick() then
 * steps alpha toward targetAlpha, counts the timer down, applies altitude from a tap's impulse
 * plus a sine bob, and sets world Y. Landscape light or day-part changes recompute the color
 * transforms and target alpha through updateLight and updateFade. Once the fade-out reaches zero,
 * finish() restores base Y, enters FINISH and dispatches onFinish, after which ticks do nothing.
 */
package yo.lib.gl.effects.halloween

import math.MathUtils
import events.EventSignal
import random.RandomUtils
import rs.lib.gl.actor.ActorEvent
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapDetector
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiEvent
import landscape.LandscapeContextDelta
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.PI
import kotlin.math.sin

class Ghost(landscapeView: LandscapeView, container: DisplayObject, name: String?) : LandscapeActor(landscapeView, container) {
	private val bodyOb: DisplayObject
	private val faceOb: DisplayObject
	private var active = false
	private var yPhase: Float = 0f
	private var baseY: Float = 0f

	/**
	 * A value of -1 means the timer is not running; start() loads it from lifeDelayMs.
	 */
	private var lifeTimerMs = -1f
	@JvmField
	var lifeDelayMs = 5000f
	@JvmField
	var applyLightToBody = true
	@JvmField
	var applyLightToFace = false
	private var bodyAlpha = 1.0f
	private var targetAlpha = 1.0f
	/**
	 * The step is per millisecond, 0.0002, so a full fade from 0 to 1 takes 5000 ms.
	 */
	private val alphaSpeed = 0.2f * 0.001.toFloat()
	/**
	 * This is added once per tick rather than scaled by deltaTime, so one bob cycle always takes
	 * 100 ticks.
	 */
	private val yPhaseSpeed = 10f * 0.001.toFloat()
	private var flyAltitude = 0f

	/**
	 * Must be set before the first tap, because makeTapSound throws while it is NaN.
	 */
	@JvmField
	var identityVolumeZ: Float = Float.NaN

	private var state = IDLE

	@JvmField
	var onFinish = EventSignal<ActorEvent>()
	private val colorTransform = ColorUtils.createColorTransform()
	private val airColorTransform = ColorUtils.createColorTransform()
	var tapSoundNames = arrayOf("man_laugh-01", "woman_laugh-01", "dog-08", "horse_neigh-01", "sheep1")

	private val onLandscapeContextChange = EventListener<DeltaEvent> { event ->
		val delta = event.delta as LandscapeContextDelta
		if (delta.light || delta.dayPart) {
			updateLight()
		}
	}

	private fun finish() {
		setWorldY(baseY)
		state = FINISH
		onFinish.dispatch(ActorEvent("ghost", this))
	}

	private val tapListener = TapDetector()

	private val handleTap = object : TapDetector.Handler {
		public override fun handle(e: PixiEvent) {
			wingsFlap()
			makeTapSound()
		}
	}

	init {
		this.name = name
		isInteractive = true
		bodyOb = this.container.getChildByNameOrNull("body")!!
		faceOb = this.container.getChildByNameOrNull("face")!!
		bodyOb.setAlpha(0.6f)

		landscapeView.getContext().onChange.add(onLandscapeContextChange)
		updateLight()
		setAlpha(0f)
		tapListener.add(this, handleTap)
	}

	private fun makeTapSound() {
		val soundPlayer = landscapeView.getContext().soundManager ?: return
		val soundName = RandomUtils.pick(tapSoundNames)
		// Maps screen x from 0..width onto -1..1; for example, a ghost at half the view width gets
		// a pan of 0.
		val pan = 2 * getScreenX() / landscapeView.getWidth() - 1
		val identityVolumeZ = identityVolumeZ
		if (identityVolumeZ.isNaN()) throw Error("identityVolumeZ is not defined")
		// Volume falls with the square of depth: at worldZ equal to identityVolumeZ it is 0.4, and
		// at twice that depth it is 0.1.
		val volume = 0.4f * (identityVolumeZ * identityVolumeZ / (worldZ * worldZ))
		soundPlayer.play("yolib/" + soundName, volume, pan)
	}

	private fun updateFade() {
		// The target alpha is 1 at night and 0.7 otherwise, and it becomes 0 once the ghost is
		// inactive so that tick fades it out.
		targetAlpha = if (landscapeView.getContext().environment.isNight()) 1.0f else 0.7f
		if (!active) {
			targetAlpha = 0f
		}
	}

	private fun updateLight() {
		var distance = distance
		// Without an explicit distance, one is derived from worldZ and the projector scale.
		if (distance.isNaN()) {
			distance = worldZ / landscapeView.getProjector().scale
		}
		val context = landscapeView.getContext()
		context.computeColorTransform(colorTransform, distance)
		context.computeColorTransform(airColorTransform, distance, "light")
		// applyLightToBody chooses the full lighting transform; otherwise the "light" variant is
		// used.
		bodyOb.setColorTransform(if (applyLightToBody) colorTransform else airColorTransform)
		bodyOb.setAlpha(bodyAlpha)
		faceOb.setColorTransform(if (applyLightToFace) colorTransform else airColorTransform)
		faceOb.setAlpha(1.0f)
		updateFade()
	}

	public override fun doDispose() {
		landscapeView.getContext().onChange.remove(onLandscapeContextChange)
		tapListener.dispose()
		super.doDispose()
	}

	public fun setBodyAlpha(value: Float) {
		bodyAlpha = value
		bodyOb.setAlpha(bodyAlpha)
	}

	public fun start() {
		active = true
		state = FLOAT
		lifeTimerMs = lifeDelayMs
		baseY = worldY
		flyAltitude = 0f
		vy = 0f
		updateLight()
	}

	public override fun tick(deltaTime: Long) {
		super.tick(deltaTime)

		if (state == FINISH) return
		if (getAlpha() != targetAlpha) {
			var delta = deltaTime * alphaSpeed
			if (targetAlpha < getAlpha()) {
				delta = -delta
			}
			setAlpha(getAlpha() + delta)
			// The step has overshot when its sign matches the side of the target alpha now lies
			// on. For example, 0.699 + 0.0032 = 0.7022 > 0.7 clamps to 0.7.
			if (delta > 0 == getAlpha() > targetAlpha) {
				setAlpha(targetAlpha)
				if (targetAlpha == 0f && !active) {
					finish()
				}
			}
		}

		// This is checked again because the fade above may just have called finish().
		if (state == FINISH) return

		lifeTimerMs -= deltaTime
		// When the timer expires, an already invisible ghost finishes at once; otherwise
		// updateFade sets the target to 0 and the fade-out runs.
		if (lifeTimerMs < 0) {
			lifeTimerMs = -1f
			active = false
			if (getAlpha() == 0f) {
				finish()
				return
			}
			updateFade()
		}

		val vectorScale = landscapeView.getVectorScale()

		// vy is negative after wingsFlap, which raises the altitude. The positive acceleration
		// then turns the motion back down until the altitude is clamped at 0 and motion stops. For
		// example, with unit scales vy goes from -0.15 to 0 in 7500 ms.
		if (vy != 0f) {
			val avy = 0.00002f * getZScale() * vectorScale
			vy += avy * deltaTime
			flyAltitude -= vy * deltaTime
			flyAltitude = MathUtils.clampMin(0f, flyAltitude)
			if (flyAltitude == 0f) {
				vy = 0f
			}
		}

		yPhase = (yPhase + yPhaseSpeed) % 1
		val yPhaseRadians = yPhase * PI * 2
		val yOffset = sin(yPhaseRadians).toFloat() * 10f * getZScale() * vectorScale
		// Altitude and bob are both subtracted from baseY, so a higher altitude gives a smaller
		// world Y.
		val accumulatedBaseY = baseY - (flyAltitude + yOffset)
		setWorldY(accumulatedBaseY)
	}

	/**
	 * Gives an upward impulse and extends life by 5000 ms; an expired timer at -1 becomes 4999.
	 */
	fun wingsFlap() {
		vy = (-0.15 * getZScale() * landscapeView.getVectorScale()).toFloat()
		lifeTimerMs += 5000f
	}

	companion object {
		private const val IDLE: Int = 0
		private const val FLOAT: Int = 1
		private const val FINISH: Int = 2
	}
}
