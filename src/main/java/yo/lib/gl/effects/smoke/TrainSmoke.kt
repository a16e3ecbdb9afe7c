/*
 * Sets the inherited Smoke emitter parameters for train puffs in the constructor. It replaces the
 * base doUpdate with an empty body.
 */
package yo.lib.gl.effects.smoke

import n5.DebugLog
import range.FloatRange
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureRegion

class TrainSmoke(puffSubTextures: Array<TextureRegion>, parent: DisplayObjectContainer?) : Smoke(puffSubTextures, parent) {
    init {
        topAlpha = .8f
        spawnIntervalRange = FloatRange(30f, 54f)
        topAlphaPhaseMs = 200L
        fadeAlphaPhaseMs = 200L
        alphaSpeed = .65f

        // halfWidth is 60% of 0.45, which is 0.27, so starting scales range from 0.18 to 0.72.
        val halfWidth = .45f/100 * 60
        startScaleRange = FloatRange(.45f - halfWidth, .45f + halfWidth)
        scaleSpeed = .9f
        emitterDy = -120f
        spreadRadius = 12f
        windPuffFactor = 2f
        rotationEnabled = false
        // The 40 ms spawn tick is scaled by DebugLog.timeScale.
        val spawnMs = (40*DebugLog.timeScale).toLong()
        tickTimer.setDelay(spawnMs)
    }

    override fun doUpdate() {
    }
}
