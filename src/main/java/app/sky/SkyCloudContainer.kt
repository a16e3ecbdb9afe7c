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
    private val sheetLazy = lazy { SkyCloudLayer(sky, atlas) }
    val sheet: SkyComponent get() = sheetLazy.value
    private val gradientLazy = lazy { ScatteredCloudLayer(sky, atlas) }
    val gradient: ScatteredCloudLayer get() = gradientLazy.value

    override fun doContentVisible(visible: Boolean) {
        // A re-layout is requested only when the content becomes visible.
        if (!visible) return
        invalidate()
    }

    override fun doLayout() {
        sheet.setSize(width, height)
        gradient.setSize(width, height)
        overlay?.setSize(width, height)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Both are inserted at index 0, so gradient ends up ahead of sheet in the child list.
        addChildAt(sheet, 0)
        addChildAt(gradient, 0)
    }
}
