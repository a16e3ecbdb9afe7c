/*
 * Draws the sun and keeps it in step with the sky model. Sky events invalidate the component, and
 * doValidate runs update. update hides the sprite when the model says the sun is not visible.
 * Otherwise it places the sprite at the model's sun point, scales the whole sprite by sun size,
 * scales the crown from a cloud-cover table, and then applies tint and alpha through the stage's
 * shared temporary transform. The sprite is created on first access, and that lazy initializer
 * also sets this component's name.
 */
package app.scene

import sky.Sky
import app.sky.core.SkyComponent
import cd.SkyContext
import gd.SkyDelta
import gd.SkyModel
import gd.SunScales
import core.Log
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.color.ColorValue
import rs.lib.mp.event.DataEvent
import rs.lib.mp.pixi.Point
import kotlin.math.abs

class SunBox(sky: Sky) : SkyComponent(sky) {
    private val sunViewLazy = lazy {
        this.name = "SunBox"
        SunSprite((sky as SkyContext).atlas)
    }

    val sunSprite: SunSprite
        get() { return sunViewLazy.value }

    private val glowColor = ColorValue()

    private val sunPoint = Point()

    private fun updateSunScale() {
        // Cloud cover is multiplied by 8 to form the key into SunScales.table. The looked-up value
        // is then multiplied by 0.6 * 2 = 1.2 for the crown.
        val coverageIndex = this.landscapeContext.cloudCover * 8
        val sunImage = sunSprite.crownSprite
        val scale = SunScales.table[coverageIndex.toFloat()] as Float * 0.6f * 2
        sunImage.scaleX = scale
        sunImage.scaleY = scale
    }

    private fun update() {
        val model = this.skyModel
        val sunVisible = model.isSunVisible
        sunSprite.visible = sunVisible
        if (!sunVisible) return
        val sunPointInStage = model.getSunPoint(sunPoint)
        sunSprite.x = sunPointInStage.x
        sunSprite.y = sunPointInStage.y
        Log.debug("sun.y=" + sunSprite.x)

        // sunSize 66 gives scale 1. Differences of 0.01 or less leave the current scale in place.
        val scale = this.skyModel.sunSize / 66
        if (abs(sunSprite.scaleX - scale) > 0.01) {
            sunSprite.scaleX = scale
            sunSprite.scaleY = scale
        }
        this.updateSunScale()
        this.updateLight()
    }

    private fun updateLight() {
        val sunTint = this.skyModel.sunTint
        // Reads the sun point again into the same Point. On null, the method only logs and
        // returns, leaving the previous transform and alpha in place.
        val point = this.skyModel.getSunPoint(this.sunPoint)
        if (point == null) {
            Log.w("getModel().getSunPointInsideStage() is null")
            return
        }
        val colorValue = this.skyModel.colorTable.sample(point.y, this.glowColor)
        val glareAlpha = colorValue.alpha

        var alpha: Int
        // A non-zero glare alpha passes through SkyModel.fadeCurve before it is merged into the
        // colour; zero alpha gives no glare colour.
        if (glareAlpha != 0.0f) {
            val curvedAlpha = SkyModel.fadeCurve.curve(glareAlpha)
            alpha = ColorUtils.withAlpha(colorValue.color, curvedAlpha)
        } else {
            alpha = 0
        }
        val map = (stage ?: throw IllegalStateException("Required value was null.")).tmpColorTransform
        ColorTransforms.setColorTransform(map, sunTint, alpha)
        // Both sprites get the same transform object, so they receive the same tint.
        sunSprite.sunSprite.colorTransform = map
        sunSprite.crownSprite.colorTransform = map
        // The disc's alpha runs from 0.1 to 0.9 as sunAlpha goes from 0 to 1, while the crown uses
        // sunAlpha directly.
        sunSprite.sunSprite.alpha = 0.1f + this.skyModel.sunAlpha * 0.8f
        sunSprite.crownSprite.alpha = this.skyModel.sunAlpha
    }

    override fun onSkyEvent(e: DataEvent) {
        val delta = e.data as SkyDelta
        // Unlike MoonBox, a visibility change alone is enough to trigger a redraw.
        if (!delta.changed && delta.extra == null && !delta.visibilityChanged) return
        invalidate()
    }

    override fun doContentVisible(b: Boolean) {
        if (!b) return
        val sunContainer = sunSprite
        // The parent check stops the sprite from being added a second time when content is shown
        // again.
        if (sunContainer.parent == null) {
            addChild(sunSprite)
        }
        this.invalidate()
    }

    override fun doValidate() {
        this.update()
    }
}
