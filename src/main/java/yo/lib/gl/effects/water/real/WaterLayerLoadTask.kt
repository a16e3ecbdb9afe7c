/*
 * Copies the view's sky horizon level into the layer's config and finishes at once.
 */
package yo.lib.gl.effects.water.real

import rs.lib.mp.task.Task

/**
 * Readies a water layer: its horizon is the sky horizon of its view.
 */
class WaterLayerLoadTask(private val layer: WaterLayer) : Task() {
    override fun doStart() {
        layer.config.horizonLevel = layer.view.skyHorizonLevel
        done()
    }
}
