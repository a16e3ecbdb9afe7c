/*
 * Tunes the inherited Smoke parameters from the absolute current wind speed and the temperature
 * whenever Smoke calls doUpdate, each value interpolated between fixed end points.
 */
package yo.lib.gl.effects.smoke

import kotlin.math.abs
import mathutil.Interpolation
import mathutil.Interpolation.interpolate
import range.FloatRange
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureRegion

class HouseSmoke @JvmOverloads constructor(subTextures: Array<TextureRegion>, puffContainer: DisplayObjectContainer? = null) :
    Smoke(subTextures, puffContainer) {

    override fun doUpdate() {
        val windEffect = abs(currentWindSpeed)
        val t: Float = temperature
        val tFactor = Interpolation.interpolate(t, -20f, 30f, 0.7f, 0.1f)
        // Stronger wind lowers the peak alpha, and tFactor scales it further, from 0.7 at -20 down
        // to 0.1 at 30.
        topAlpha = interpolate(windEffect, 1f, 20f, 1f, 0f) * tFactor
        topAlphaPhaseMs = interpolate(windEffect, 5f, 15f, 3000f, 200f).toLong()
        fadeAlphaPhaseMs = interpolate(windEffect, 5f, 15f, 3000f, 200f).toLong()
        alphaSpeed = interpolate(windEffect, 5f, 15f, 0.05f, 0.4f)
        val base = interpolate(windEffect, 1f, 15f, .1f, .15f)
        // The start scale spreads 25% either side of base: base 0.1 gives range 0.025 and
        // startScaleRange 0.075 to 0.125.
        val range = base / 100 * 25
        startScaleRange = FloatRange(base - range, base + range)
        scaleSpeed = interpolate(windEffect, 0f, 15f, .04f, .1f)
        spreadRadius = interpolate(windEffect, 1f, 15f, .9f, 4f)
        val spawnInterval = interpolate(windEffect, 1f, 12f, 800f, 1f)
        // Equal min and max, so the spawn interval has no random spread.
        spawnIntervalRange = FloatRange(spawnInterval, spawnInterval)
    }

}
