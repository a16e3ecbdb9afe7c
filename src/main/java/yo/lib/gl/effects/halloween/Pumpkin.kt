/*
 * A tappable pumpkin actor built from the "PumpkinDay" sprite and the "PumpkinNight" container of
 * the shared sprite tree. The day sprite always gets the lighting transform. The night container
 * is shown only at night with the light switched on; it then uses the "light" transform, and tick
 * pulses its body and inner-glow alphas. A tap at night toggles the light with a switch sound,
 * while a tap by day plays a random dog sound, panned by screen position. Light is recomputed when
 * the actor is added to the stage and on light or day-part context changes.
 */
package yo.lib.gl.effects.halloween

import app.device.DeviceInfo
import math.MathUtils
import random.RandomUtils
import log.Logger
import m6.RuntimeFlags
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapDetector
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Frame
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.UiUtil
import landscape.LandscapeContextDelta
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.mp.gl.core.CoreGlStage
import yo.lib.mp.gl.landscape.core.LandscapeView

class Pumpkin(landscapeView: LandscapeView) : LandscapeActor(landscapeView, DisplayObjectContainer()) {

	/**
	 * Runs from 0 to glowPhaseMax at glowPhaseSpeed per millisecond.
	 */
	private var glowPhase: Float = 0.toFloat()
	private val nightOb: DisplayObjectContainer
	private val dayOb: DisplayObject
	private val nightBodyOb: DisplayObject
	private val nightInnerGlowOb: DisplayObject
	private val angryTapSoundNames = arrayOf("dog-05", "dog-06", "dog-08", "dog-10")
	private var isLightOn: Boolean = true
	private var glowPhaseMax = 1.0f
	private var glowPhaseSpeed = 0.001.toFloat()

	private val colorTransform = ColorUtils.createColorTransform()
	private val airColorTransform = ColorUtils.createColorTransform()
	private val tempPoint = Point()

	private val tapListener = TapDetector()
	private val handleTap = object : TapDetector.Handler {
		public override fun handle(e: PixiEvent) {
			handleTap()
		}
	}

	private val onLandscapeContextChange = EventListener<DeltaEvent> { event ->
		if (isDisposed()) return@EventListener
		val delta = event.delta as LandscapeContextDelta
		if (delta.light || delta.dayPart) {
			updateLight()
		}
	}

	init {
		name = "pumpkin"
		isInteractive = true

		val core = checkNotNull(CoreGlStage.getThreadInstance().getCoreTexturesRepo().landscapeShareTask.spriteTree)
		dayOb = core.buildTreeByKey("PumpkinDay") as Sprite
		dayOb.name = "day"
		container.addChild(dayOb)
		nightOb = core.buildTreeByKey("PumpkinNight") as DisplayObjectContainer
		nightOb.name = "night"
		container.addChild(nightOb)

		val bounds = Point()
		// Width and height come from the real bounds; only the hit rect is enlarged afterwards.
		UiUtil.measureBounds(this, bounds)
		setWidth(bounds.x)
		setHeight(bounds.y)
		bounds.x = MathUtils.max(bounds.x, DeviceInfo.screenDensity * 30)
		bounds.y = MathUtils.max(bounds.y, DeviceInfo.screenDensity * 30)
		// The hit rect is centered on the origin and is at least 30 density units per side. For
		// example, bounds of 20x50 at density 2 give a 60x50 rect at (-30, -25).
		setHitRect(Frame(-bounds.x / 2, -bounds.y / 2, bounds.x, bounds.y))
		nightBodyOb = nightOb.getChildByNameOrNull("body")!!
		nightInnerGlowOb = nightOb.getChildByNameOrNull("innerGlow")!!
		tapListener.add(this, handleTap)

		landscapeView.getContext().onChange.add(onLandscapeContextChange)
	}


	private fun handleTap() {
		if (landscapeView.getContext().environment.isNight()) {
			isLightOn = !isLightOn
			updateLight()
			makeSound("light_switch_1")
		} else {
			makeSound(RandomUtils.pick(angryTapSoundNames))
		}
	}

	private fun makeSound(soundName: String) {
		val landscapeView = this.landscapeView
		val soundPlayer = landscapeView.getContext().soundManager ?: return
		val localCenterPoint = tempPoint
		// Only x feeds the pan, so only x is reset here.
		localCenterPoint.x = 0f
		val globalCenterPoint = localToGlobal(localCenterPoint)

		val viewContainer = landscapeView.getContainer()
		val point = viewContainer.globalToLocal(globalCenterPoint)
		val glViewWidth = landscapeView.getWidth()
		// Maps view-local x from 0..width onto -1..1.
		val pan = 2 * point.x / glViewWidth - 1
		soundPlayer.play("yolib/" + soundName, 0.2f, pan)
	}

	private fun updateLight() {
		val landscapeView = landscapeView
		// With a disposed view, debug builds throw while other builds skip the update.
		if (landscapeView.isDisposed) {
			if (RuntimeFlags.debug) {
				throw RuntimeException("Landscape is already disposed, landscape=${landscapeView.getLandscape()}")
			}
			return
		}

		val context = landscapeView.getContext()
		val lit = context.environment.isNight() && isLightOn
		var distance = distance
		if (distance.isNaN()) {
			if (landscapeView.getHasProjector()) {
				val projector = landscapeView.getProjector()
				distance = worldZ / projector.scale
			}
			// If no projector gives a distance, the NaN is reported and 1000 is used instead.
			if (distance.isNaN()) {
				Logger.report(IllegalStateException("distance is NaN"))
				distance = 1000f
			}
		}
		context.computeColorTransform(colorTransform, distance)
		context.computeColorTransform(airColorTransform, distance, "light")
		dayOb.setColorTransform(colorTransform)
		// The night container is shown only when it is night and the light is switched on.
		nightOb.setVisible(lit)
		if (lit) {
			nightOb.setColorTransform(airColorTransform)
		}
	}

	public override fun doDispose() {
		landscapeView.getContext().onChange.remove(onLandscapeContextChange)
		tapListener.dispose()

		super.doDispose()
	}

	override fun doStageAdded() {
		super.doStageAdded()
		updateLight()
	}

	public override fun tick(deltaTime: Long) {
		super.tick(deltaTime)
		if (nightOb.isVisible()) {
			// glow pulses up and down over each phase, then a new random phase length and speed are picked
			glowPhase += glowPhaseSpeed * deltaTime
			if (glowPhase > glowPhaseMax) {
				glowPhase = 0f
				// The new peak lies in 0.5..1 (the random value 0.5..1.3 is capped at 1), and the
				// speed lies in 0.00005..0.00045 per millisecond.
				glowPhaseMax = MathUtils.min(1.0, Math.random() * 0.8 + 0.5).toFloat()
				glowPhaseSpeed = ((0.05f + 0.4f * Math.random()) / 1000.0).toFloat()
			}
			// This is a triangle wave: 0 at phase 0, peaking at glowPhaseMax at mid-phase, and
			// back to 0 at the end. With a peak of 1, the body alpha spans 0.2..0.8 and the inner
			// glow spans 0.4..1, after capping.
			val alpha = glowPhaseMax - Math.abs(glowPhase - glowPhaseMax / 2) * 2
			nightBodyOb.setAlpha(MathUtils.min(1.0, 0.6.toDouble() * alpha.toDouble() + 0.2.toDouble()).toFloat())
			nightInnerGlowOb.setAlpha(MathUtils.min(1.0, alpha.toDouble() * 0.8 + 0.4.toDouble()).toFloat())
		}

	}


}
