/*
 * Binds a Batch to its renderer, sprite limit and texture count.
 */
package batch

import gl.buffers.Batch
import rs.lib.mp.pixi.StageRenderer

class RenderBatch(val renderer: StageRenderer, val maxSprites: Int, val textureCount: Int) : Batch
