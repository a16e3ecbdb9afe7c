/*
 * Places one Pumpkin actor at (x, y) scaled by the vector scale, but only while environment part 1
 * is active, content is allowed and the season is not "winter". updateContent compares that
 * condition with haveContent so that adding and removing happen only on transitions. It runs on
 * attach and on light or environment context changes, and detach removes any pumpkin present.
 */
package yo.lib.gl.effects.halloween

import landscape.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.PI

class HalloweenPumpkinPart @JvmOverloads constructor(distance: Float, name: String? = "pumpkin", key: String? = null) : LandscapePart(name, key) {
	@JvmField
	var identityScale = 0f
	@JvmField
	var x = 100f
	@JvmField
	var y = 100f
	/**
	 * NaN requests a random tilt in addContent.
	 */
	var rotation = Float.NaN
	lateinit private var pumpkin: Pumpkin
	private var haveContent = false
	@JvmField
	var scaleRadiusPercent = 0f

	init {
		setDistance(distance)
		setParallaxDistance(distance)
	}


	private fun addContent() {
		pumpkin = Pumpkin(view)
		pumpkin.distance = distance
		val vectorScale = getVectorScale()
		pumpkin.setWorldX(x * vectorScale)
		pumpkin.setWorldY(y * vectorScale)
		// scaleRadiusPercent sets the random spread; 0.2 gives a factor in 0.8..1.2 before
		// vectorScale and identityScale are applied.
		var scale = (1 + 2 * scaleRadiusPercent * (Math.random() - 0.5)).toFloat()
		scale *= vectorScale * identityScale
		pumpkin.setScale(scale)
		var r = rotation
		if (r.isNaN()) {
			// random tilt within +/-10 degrees
			r = (2 * 10 * (Math.random() - 0.5) * PI / 180.0).toFloat()
		}
		pumpkin.setRotation(r)
		container.addChild(pumpkin)
	}

	private fun removeContent() {
		container.removeChild(pumpkin)
		pumpkin.dispose()
	}

	private fun updateContent() {
		val context = context
		val newHaveContent = context.environment.isPartActive(1) && context.isContentAllowed() && context.info.season != "winter"
		// Unchanged state means nothing to do, so the pumpkin is never added twice or removed when
		// absent.
		if (haveContent == newHaveContent) return
		haveContent = newHaveContent
		if (newHaveContent) {
			addContent()
		} else {
			removeContent()
		}
	}

	override fun doAttach() {
		updateContent()
	}

	override fun doDetach() {
		if (haveContent) {
			haveContent = false
			removeContent()
		}
	}

	override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
		if (!delta.light && !delta.environment) return
		updateContent()
	}

}
