/*
 * Wallpaper-specific landscape controller that configures the LandscapeStore for the wallpaper
 * host. It turns the engine's horizontal offset into the landscape view's xPanRatio. Offset
 * changes and settings changes both end in updateXPan, which combines the stored offset with the
 * pivot and parallax options and then requests a render.
 */
package app.wallpaper.landscape

import config.Config
import options.OptionsWallpaper
import render.BaseLandscapeController
import store.LandscapeStore
import core.Callback
import core.Log
import yo.lib.mp.gl.landscape.core.Landscape
import yo.wallpaper.Wallpaper

/**
 * The store is built in a companion function because superclass constructor arguments are
 * evaluated before this instance exists.
 */
class LandscapeController(private val engine: Wallpaper.Engine): BaseLandscapeController(createStore(engine)) {
    private var xOffset: Float = 0f

    init {
        landscapeContext.hostName = "Wallpaper"
        landscapeContext.scaleMode = "clip"
        landscapeContext.detailLevel = 4
        landscapeContext.isTouchable = !Config.isTouchDisabled
        applyInitialState(engine.model.initialState)
    }

    override fun setLandscape(landscape: Landscape) {
        super.setLandscape(landscape)
        landscapeHost.name = "Wallpaper"
    }

    override fun onXOffsetChanged() {
        setXOffset(engine.getXOffset())
    }

    override fun onSettingsChanged() {
        // The option is read on the calling thread. The captured value is then applied inside the
        // host's threadController callback, which also recomputes the pan.
        val touchable = OptionsWallpaper.isXPanEnabled()
        landscapeHost.threadController.apply(object : Callback {
            override fun run() {
                val context = landscapeHost.context
                context.isTouchable = touchable

                refreshLandscape(this@LandscapeController)
            }
        })
    }

    companion object {
        private fun refreshLandscape(controller: LandscapeController) {
            controller.updateXPan()
        }

        private fun createStore(engine: Wallpaper.Engine): LandscapeStore {
            // Throws IllegalStateException if the engine view has no stage yet.
            val renderer = checkNotNull(engine.view.stage).renderer
            val momentModel = engine.glModel.momentModel
            val soundManager = engine.soundManager
            return LandscapeStore(renderer, momentModel, soundManager)
        }
    }

    private fun updateXPan() {
        val landscape = landscapeHost.landscape
        val info = landscape.requireInfo()
        val orientationInfo = info.manifest.getOrientationInfo(1)
        // The pivot ratio is the manifest pivot's x divided by the landscape width, or 0.5 when
        // orientation info 1 is missing. Turning off the pivot option makes it 0.
        val pivotRatio = if (orientationInfo != null) {
            orientationInfo.pivot.x / landscape.width
        } else 0.5f
        var pivotX = pivotRatio
        if (!OptionsWallpaper.isPivotEnabled()) {
            pivotX = 0f
        }
        // With parallax enabled the offset is forced to 0, so the pan stays at the pivot. Example:
        // pivotX 0.4 and xOffset 0.5 give 0.6 × 0.5 + 0.4 = 0.7, offset 0 gives 0.4, and offset 1
        // gives 1.
        val xOffset = if (OptionsWallpaper.isParallaxEnabled()) 0f else xOffset
        // Maps the offset onto the range between the pivot and the right edge
        var scrollXRatio = (1 - pivotX) * xOffset + pivotX
        Log.i("reflectCurrentXOffset(), pivotX=$pivotX, xOffset=$xOffset, scrollXRatio=$scrollXRatio")
        // The ratio is applied only to an initialised landscape, but a render is requested either
        // way.
        if (landscape.isInitialised()) {
            landscape.view.xPanRatio = scrollXRatio
        }
        engine.surfaceView.requestRender()
    }

    /**
     * Stores the offset so later settings refreshes reuse it, then recomputes the pan right away.
     */
    fun setXOffset(offset: Float) {
        xOffset = offset
        updateXPan()
    }

}
