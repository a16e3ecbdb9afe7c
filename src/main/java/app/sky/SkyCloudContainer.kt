/*
 * Holds two cloud layers that are created lazily, adds both as children once staged, and gives
 * them the container's size on each layout.
 */
package app.sky

import rs.lib.mp.pixi.TextureAtlas
import sky.Sky
import app.sky.core.SkyComponent
import weather.clouds.SkyCloudLayer

class SkyCloudContainer(
    sky: Sky,
    atlas: TextureAtlas
) : SkyComponent(sky) {

    private var overlay: SkyComponent? = null
    private val cloudLayerLazy = lazy { SkyCloudLayer(sky, atlas) }
    val cloudLayer: SkyComponent get() = cloudLayerLazy.value
    private val scatteredLayerLazy = lazy { ScatteredCloudLayer(sky, atlas) }
    val scatteredLayer: ScatteredCloudLayer get() = scatteredLayerLazy.value

    /**
     * Only becoming visible triggers invalidate; hiding does nothing.
     */
    override fun doContentVisible(visible: Boolean) {
        if (!visible) return
        invalidate()
    }

    /**
     * Reading cloudLayer or scatteredLayer here creates that layer if it does not exist yet.
     */
    override fun doLayout() {
        cloudLayer.setSize(width, height)
        scatteredLayer.setSize(width, height)
        overlay?.setSize(width, height)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Both go in at index 0, so scatteredLayer ends up ahead of cloudLayer in the child list.
        addChildAt(cloudLayer, 0)
        addChildAt(scatteredLayer, 0)
    }
}
