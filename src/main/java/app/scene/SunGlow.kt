/*
 * Draws a glow at the sun's position and redraws it on every sky model event while it is on stage.
 * update converts the sun point to global coordinates to ask the landscape how much of the sun is
 * occluded, then converts it back to local coordinates for placement. The glow shows only when
 * occlusion is above zero and the transition progress is below 1. Its strength combines the glow
 * tables, the occlusion scale, sky transparency and progress. Its colour is the sun tint, darkened
 * by progress and mixed with the atmosphere colour through the stage's temporary transform.
 */
package app.scene

import gd.GlowScaleTable
import gd.GlowSizeTable
import mathutil.Interpolation
import rs.lib.mp.color.ColorConverter
import rs.lib.mp.color.ColorFloats
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Sprite
import yo.lib.mp.gl.landscape.core.LandscapeView

class SunGlow(private val landscapeView: LandscapeView) : DisplayObjectContainer() {
    private val glowSprite: Sprite
    private val glowColor = ColorFloats()
    private val sunPoint = Point()
    private val skyListener: EventListener<DataEvent>
    private var visibleFlag = true

    init {
        val glow = Sprite(
            landscapeView.yostage.coreTexturesRepo.skyAtlasTask.getAtlas()
                .lookupRegion("glow")
        )
        glow.pivotX = glow.width / 2
        glow.pivotY = glow.height / 2
        // Stays hidden until the first update decides whether it should show.
        glow.visible = false
        addChild(glow)
        glowSprite = glow
        skyListener = object : EventListener<DataEvent> {
            override fun onEvent(event: DataEvent) {
                update()
            }
        }
    }

    private fun update() {
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        val context = landscapeView.context
        val model = landscapeView.skyModel
        val modelSunVisible = model.isSunVisible
        // The sun counts as visible only if the model says so and the view wants the sky.
        val sunVisible = if (modelSunVisible) landscapeView.wantSky else modelSunVisible
        if (!sunVisible) {
            glowSprite.visible = false
            return
        }
        model.getSunPoint(sunPoint)
        landscapeView.container.localToGlobal(sunPoint, sunPoint)
        val sunRadius = model.sunSize * model.glowScale / 2
        val radius = distanceLocalToGlobal(sunRadius)
        val wOcclusion = landscapeView.findShinerOcclusion(sunPoint.x, sunPoint.y, radius)
        // Occlusion is scaled by sun brightness, so zero brightness hides the glow.
        val occlusion = wOcclusion * model.sunBrightness
        val occluded = occlusion > 0
        // Converts back to container space so the sprite can be positioned in its parent's
        // coordinates.
        landscapeView.container.globalToLocal(sunPoint, sunPoint)
        val x = sunPoint.x
        val y = sunPoint.y
        val progress = context.environment.transition.getProgress()
        val sunHidden = progress == 1f
        val glowVisible = occluded && !sunHidden
        glowSprite.visible = glowVisible
        if (!glowVisible) {
            return
        }
        val glowLevel = model.getGlowAlpha()
        val occlusionScale = computeGlowScale(occlusion)
        val skyColor = context.atmosphere.getColor(4500f)
        // Takes the top byte of the atmosphere colour, giving an alpha from 0 to 255.
        val skyAlpha = skyColor shr 24 and 0xff
        var skyTransparency = 1f
        // Transparency stays 1 when the sky alpha is zero, otherwise it is interpolated from the
        // alpha.
        if (skyAlpha > 0f) {
            skyTransparency = Interpolation.interpolate(skyAlpha.toFloat(), 0x000000b4.toFloat(), 0xff.toFloat(), 1f, 0f)
        }

        // The last factor fades the glow with progress: progress 0.25 gives 1 - 0.5 = 0.5, and any
        // progress of 0.5 or more gives 0.
        val strength = GlowScaleTable.table[glowLevel] * 0.8f * occlusionScale * skyTransparency * (1 - kotlin.math.min(1f, progress * 2))
        // The alpha runs from 0.1 to 1.0 of strength as sunAlpha goes from 0 to 1.
        val glowAlpha = strength * (0.1f + 0.9f * model.sunAlpha)

        // glow size scale
        val glowSize = GlowSizeTable.table[glowLevel] * model.glowScale * 15
        glowSprite.scaleX = glowSize
        glowSprite.scaleY = glowSize
        glowSprite.x = x
        glowSprite.y = y
        ColorConverter.toFloats(model.sunTint, glowColor)
        // Lightness drops linearly with progress; progress 0.25 halves it.
        glowColor.setLightness(glowColor.getLightness() * (1 - progress * 2))
        val color = ColorConverter.toColor(glowColor)
        val map = stage.tmpColorTransform
        ColorTransforms.setColorTransform(map, color, skyColor, glowAlpha)
        glowSprite.colorTransform = map
    }

    override fun doStageAdded() {
        // The listener is added when the glow joins the stage and removed when it leaves, so
        // updates run only while the stage exists, which update requires.
        landscapeView.skyModel.events.add(skyListener)
        update()
    }

    override fun doStageRemoved() {
        landscapeView.skyModel.events.remove(skyListener)
    }


    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    override fun setVisible(f: Boolean) {
        // visibleFlag holds the last value passed in, starting at true, so repeated calls with the
        // same value skip the superclass.
        if (this.visibleFlag == f) return
        visibleFlag = f
        super.setVisible(f)
    }

    private fun computeGlowScale(occlusion: Float): Float {
        var k = 1.0f
        // Occlusion above 0.7 gives 1. Below that the scale is occlusion / 0.7 with a floor of 0.4
        // unless it is zero: 0.35 gives 0.5, and 0.14 gives 0.2, raised to 0.4.
        if (occlusion <= 0.7) {
            k = occlusion / 0.7f
        }
        if (k != 0f && k < 0.4) {
            k = 0.4f
        }
        return k
    }
}
