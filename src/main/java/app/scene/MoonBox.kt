/*
 * Fades, places, scales and tints the moon sprite to match the sky model. Sky events only
 * invalidate the component; doValidate then runs update. update hides the moon when the model is
 * not at night. Otherwise it derives alpha from sky luminance, then sets position, scale, phase,
 * rotation and a colour transform taken from the stage's shared temporary transform. The MoonView
 * is created on first access and is added once content becomes visible.
 */
package app.scene

import app.sky.core.SkyComponent
import cd.SkyContext
import gd.SkyDelta
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.color.ColorValue
import rs.lib.mp.event.DataEvent
import rs.lib.mp.pixi.Point
import kotlin.math.abs

class MoonBox(sky: SkyContext) : SkyComponent(sky) {
    private val tmpColor = ColorValue()
    private var moonAlpha = 0f
    private val moonViewLazy = lazy { MoonView((this.sky as SkyContext).atlas) }
    private val point = Point()

    val moonView: MoonView
        get() = moonViewLazy.value

    /**
     * Returns 1 when the sky is dark and 0 when it is light, fading in between
     */
    private fun computeMoonAlpha(): Float {
        val lightness: Float
        val time = this.skyModel.time
        val sunAngle = this.skyModel.getSunAngle(time)
        val color = this.skyModel.getSkyColor(sunAngle)
        lightness = ColorUtils.luminance(color)
        if (lightness < 0.05f) return 1f
        return if (lightness >= 0.6f) {
            0f
        } else (1 - (lightness - 0.05f) / 0.55f)
    }

    private fun update() {
        val model = this.skyModel
        val night = model.isNight
        if (!night) {
            // night is false here, so this hides the view.
            this.moonView.visible = night
            return
        }
        this.moonAlpha = this.computeMoonAlpha()
        // Even at night, a sky light enough to give alpha 0 hides the moon and skips all other
        // work.
        val alphaVisible = this.moonAlpha > 0

        this.moonView.visible = alphaVisible
        if (!alphaVisible) return

        model.getMoonPoint(this.point)
        this.moonView.x = this.point.x
        this.moonView.y = this.point.y

        // Divides by 64, so moonSize 32 gives scale 0.5. Changes of 0.005 or less are ignored,
        // leaving the current scale in place.
        val scale = this.skyModel.moonSize / 64
        if (abs(this.moonView.scaleX - scale) > 0.005) {
            this.moonView.scaleX = scale
            this.moonView.scaleY = scale
        }
        val moonTint = model.moonTint
        moonView.setColor(moonTint)
        moonView.updatePhase(this.landscapeContext.getAstro().getMoon().phase.toFloat())
        val isSouthernHemisphere = model.latitude < 0
        val moonAngle = (-this.landscapeContext.getAstro().getMoon().angle - 90).toFloat()
        // In the southern hemisphere the whole view is turned by pi; the shadow rotation is then
        // applied within that turned frame.
        this.moonView.rotation = if (isSouthernHemisphere) Math.PI.toFloat() else 0f
        this.moonView.setShadowRotation((moonAngle * Math.PI / 180).toFloat())
        val colorValue = model.colorTable.sample(this.moonView.y, this.tmpColor)
        val glareAlpha = colorValue.alpha
        var glareColor = 0
        // The glare colour stays 0 when the sampled colour has zero alpha.
        if (glareAlpha > 0) {
            glareColor = ColorUtils.withAlpha(colorValue.color, glareAlpha)
        }

        // Throws if the component is off stage. The transform object is shared, so it is filled
        // and assigned straight away.
        val map = (stage ?: throw IllegalStateException("Required value was null.")).tmpColorTransform
        ColorTransforms.setColorTransform(map, 0xffffff, glareColor, this.moonAlpha)
        moonView.bodySprite.colorTransform = map
    }

    override fun onSkyEvent(e: DataEvent) {
        val delta = e.data as SkyDelta
        // Sky changes that neither mark the delta as changed nor carry extra data do not trigger a
        // redraw.
        if (!delta.changed && delta.extra == null) return
        this.invalidate()
    }

    override fun doContentVisible(b: Boolean) {
        // Nothing happens when content is hidden; showing it attaches the view and schedules an
        // update.
        if (!b) return
        addChild(moonView)
        this.invalidate()
    }

    override fun doValidate() {
        this.update()
    }
}
