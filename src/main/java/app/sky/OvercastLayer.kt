/*
 * Draws an overcast cloud sheet whose opacity follows the weather's overcast level. It also draws
 * a flat rectangle in the atmosphere colour that covers the strip below the layer down to the
 * ground line. Weather events, and becoming visible, call update, which shows or hides the sheet
 * and then invalidates. doValidate then sizes the sheet, drives its two layers from the wind,
 * tints it by limited ambient light and rebuilds its horizon gradient.
 */
package app.sky

import app.display.Display
import landscape.LandscapeContextDelta
import log.Logger
import math.MathUtil
import app.sky.clouds.CloudSheetFactory
import sky.Sky
import app.sky.core.SkyComponent
import rs.lib.mp.color.ColorConverter
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.color.HslColor
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.QuadSprite
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.UiUtil
import kotlin.math.abs

class OvercastLayer(sky: Sky, overcastTexture: Texture) : SkyComponent(sky) {
    private var upperColor = 0
    private var lowerColor = 0
    /**
     * These cache the last gradient density and horizon colour; the gradient is rebuilt only when
     * the density moves by more than 0.01 or the colour changes.
     */
    private var lastDistance = 0f
    private var lastHorizonColor = 0
    private var cloudAlpha = 1f
    private val overcastSprite: CloudSheetBase = CloudSheetFactory.instance.create(overcastTexture)
    private val overlayRect = QuadSprite()
    private val overlayColor = HslColor()

    init {
        overcastSprite.setDataChannelOpaque(upperColor)
        overcastSprite.setBackgroundOpaque(lowerColor)
        overcastSprite.setCoverGradient(overcastSprite.createCoverGradient())
        overcastSprite.visible = false
        overcastSprite.setPlay(false)
        addChild(overcastSprite)
    }

    /**
     * Layer 0 moves at 1.5 times the input, and layer 1 moves the opposite way and faster. With
     * speed 2 and azimuth 1, layer 0 gets 3 and 1.5, while layer 1 gets -9 and -5.25 under
     * mostlyCloudy, otherwise -18 and -3.
     */
    private fun positionLayers(speed: Float, azimuth: Float) {
        var speed = speed
        var azimuth = azimuth
        speed *= 1.5f
        azimuth *= 1.5f
        overcastSprite.setLayerSpeed(0, speed, azimuth)
        if (landscapeContext.weather.getRecord().sky.clouds.getValue() == "mostlyCloudy") {
            speed *= 3f
            azimuth *= 3.5f
        } else {
            speed *= 6f
            azimuth *= 2f
        }
        overcastSprite.setLayerSpeed(1, -speed, -azimuth)
    }

    private fun update() {
        val record = landscapeContext.weather.getRecord()
        cloudAlpha = record.sky.getOvercast()
        // Any nonzero overcast shows the sheet; when it is hidden no validation is requested, so
        // the overlay rectangle is detached here instead.
        val show = cloudAlpha != 0f
        overcastSprite.visible = isVisible && show
        if (show) {
            invalidate()
        } else {
            UiUtil.addOrRemoveChild(this, overlayRect, false)
        }
    }

    override fun onEvent(e: Event) {
        // Events are ignored while hidden, and doContentVisible calls update on becoming visible
        // to catch up. A payload other than LandscapeContextDelta throws ClassCastException.
        if (!isContentVisible) return
        val delta = e.data as LandscapeContextDelta
        val weatherDelta = delta.weatherDelta
        if (delta.all) {
            update()
        } else if (weatherDelta != null && (weatherDelta.all || weatherDelta.forecast || weatherDelta.current)) {
            update()
        }
    }

    override fun doContentPlay(play: Boolean) {
        overcastSprite.setPlay(play)
    }

    override fun doContentVisible(visible: Boolean) {
        if (!visible) return
        update()
    }

    override fun doValidate() {
        // A NaN ground line leaves the overlay detached.
        val overlayVisible = overcastSprite.visible && !java.lang.Float.isNaN(skyModel.getGroundY())
        UiUtil.addOrRemoveChild(this, overlayRect, overlayVisible)
        if (overlayVisible) {
            // Covers the strip between the horizon and the ground
            val extraHeight = ((skyModel.getGroundY() - skyModel.getHorizonY()) * skyModel.getScale()).toInt().toFloat()
            // The height is truncated to whole pixels: ground 520, horizon 500 and scale 1.5 give
            // 30. A negative height is reported, and the rectangle keeps its previous geometry.
            if (extraHeight < 0) {
                Logger.instance.report(IllegalStateException("extraHeight < 0"))
            } else {
                overlayRect.color = landscapeContext.atmosphere.color
                overlayRect.x = 0f
                overlayRect.y = MathUtil.floor(height)
                overlayRect.width = width
                overlayRect.height = extraHeight
            }
        }
        if (!overcastSprite.visible) return
        upperColor = skyModel.getOvercastTopColor()
        lowerColor = skyModel.getOvercastBottomColor()
        // One extra pixel before truncation avoids a gap at fractional sizes: width 799.6 gives
        // 800.
        overcastSprite.setSize((width + 1).toInt(), (height + 1).toInt())
        var windSpeed = landscapeContext.getWindSpeed()
        if (java.lang.Float.isNaN(windSpeed)) {
            windSpeed = 0f
        }
        positionLayers(windSpeed, 0.5f * windSpeed * Display.instance.getDpiScale())
        var argbColor = landscapeContext.light.getAmbientColor()
        // The saturation cap grows from 0.8 with no daylight to 1.0 at full daylight, and the HSL
        // round trip is skipped when the bounds are 0 and 1. The cap is applied after the floor,
        // so a floor of 0.9 with a cap of 0.8 yields 0.8.
        val maxSaturation = 0.2f * skyModel.getDaylight() + 0.8f
        val minSaturation = skyModel.getMinSaturation()
        if (minSaturation != 0f || maxSaturation != 1f) {
            ColorConverter.rgbToHsl(argbColor, overlayColor)
            if (overlayColor.getSaturation() < minSaturation) {
                overlayColor.setSaturation(minSaturation)
            }
            if (overlayColor.getSaturation() > maxSaturation) {
                overlayColor.setSaturation(maxSaturation)
            }
            argbColor = ColorConverter.hslToRgb(overlayColor)
        }
        val topColor = ColorUtils.multiply(upperColor, argbColor)
        val bottomColor = ColorUtils.multiply(lowerColor, argbColor)
        // The top channel uses 90 percent of the clamped overcast, and the bottom channel uses all
        // of it.
        val alpha = Math.min(1f, Math.max(0f, cloudAlpha))
        overcastSprite.setDataChannel(topColor, alpha * 0.9f)
        overcastSprite.setBackgroundChannel(bottomColor, alpha * 1f)
        val gradient = overcastSprite.getGradient()
        val horizonColor = landscapeContext.atmosphere.color
        val distance = landscapeContext.atmosphere.getDensityAt(500f)
        if (abs(lastDistance - distance) > 0.01f || lastHorizonColor != horizonColor) {
            lastDistance = distance
            lastHorizonColor = horizonColor
            // Stop 0 sits at the density sampled at 500 with opacity 204 of 255, and stop 1 is
            // opaque at the end; markDirty makes the sheet pick up the changed stops.
            with(gradient[0]) {
                setColor(horizonColor)
                setOpacity(204f)
                setPosition(distance)
            }
            with(gradient[1]) {
                setColor(horizonColor)
                setOpacity(255f)
                setPosition(1f)
            }
            overcastSprite.markDirty()
        }
    }
}
