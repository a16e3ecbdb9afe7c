/*
 * A static part at distance 700 that takes snow in winter, with a smoke part added at its chimney
 * offset. Each update shows the windows child only while the light is on and tints it for
 * distance; without that child the step is skipped.
 */
package app.landscape.horses

import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.stage.landscape.parts.StaticObjectPart

/**
 * The farmhouse, with smoke over its chimney and its windows lit while the lamps are on.
 */
class HousePart(contentId: String) : StaticObjectPart(contentId, DEFAULT_DISTANCE) {
    init {
        snowInWinter = true
        HouseSmokePart.add(this, CHIMNEY_X, CHIMNEY_Y, DEFAULT_DISTANCE)
    }

    override fun doUpdate() {
        super.doUpdate()
        val windows = container.getChildByNameOrNull("windows") ?: return
        windows.isVisible = context.light.isLightOn()
        setDistanceColorTransform(windows, distance, "light")
    }

    companion object {
        const val DEFAULT_DISTANCE = 700f
        private const val CHIMNEY_X = 0f
        private const val CHIMNEY_Y = -60f
    }
}
