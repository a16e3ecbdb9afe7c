/*
 * Sizes a CloudHost to the layer and, on each validation, updates its clouds from the landscape
 * context's cloud cover and wind. Any event invalidates the layer, and playing is passed on to the
 * host.
 */
package weather.clouds

import app.sky.core.SkyComponent
import rs.lib.mp.pixi.TextureAtlas
import sky.Sky
import kotlin.math.roundToInt

/**
 * Clouds drifting over the sky, as many as the cloud cover asks for, and now and then one that
 * turns into an animal for a while.
 */
class SkyCloudLayer(sky: Sky, private val atlas: TextureAtlas) : SkyComponent(sky) {
    val cloudHost = CloudHost(landscapeContext.ticker)
    private val controller = CloudController(this)
    /**
     * Looked up once, at the first validation; names the atlas lacks are dropped.
     */
    private val regions by lazy { CLOUD_NAMES.mapNotNull { atlas.lookupRegion(it) }.toTypedArray() }

    init {
        addChild(cloudHost)
        controller.enabled = true
    }

    override fun onEvent(e: rs.lib.mp.event.Event) {
        invalidate()
    }

    override fun doContentPlay(value: Boolean) {
        cloudHost.isPlay = value
    }

    override fun doValidate() {
        // The clouds are placed across the layer, so not before it has its size.
        if (width.isNaN() || height.isNaN()) return
        cloudHost.width = width
        cloudHost.height = height
        // Cover scales MAX_CLOUDS and rounds to nearest: 0.4 gives 3.2, so 3 clouds; 0.5 gives 4.
        val count = (landscapeContext.cloudCover * MAX_CLOUDS).roundToInt()
        var wind = landscapeContext.getWindSpeed()
        // An unknown wind leaves the clouds standing still.
        if (wind.isNaN()) wind = 0f
        cloudHost.update(count, regions, wind)
    }

    override fun doDispose() {
        controller.dispose()
        super.doDispose()
    }

    companion object {
        const val MAX_CLOUDS = 8
        private val CLOUD_NAMES = arrayOf("a1", "b", "c", "c2", "j")
    }
}
