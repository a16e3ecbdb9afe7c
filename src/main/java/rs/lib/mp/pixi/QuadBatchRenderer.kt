/*
 * Draws a display tree with OpenGL. Quads from sprites and shapes are packed into one vertex
 * array, and each batch is drawn with one indexed draw call. render walks the stage through
 * drawObject, which adds quads with addSprite or addShape. drawObject flushes the pending batch
 * before custom objects, custom nodes and masks, so quads already queued are drawn before those
 * make their own GL calls. A batch is flushed when the texture, blend mode, filtering or clip
 * would change, or when it is full. A mask is first drawn into the stencil buffer with a second
 * shader built with WITH_DISCARD, and the masked object then draws only where that left a nonzero
 * stencil value.
 */
package rs.lib.mp.pixi

import gl.buffers.FloatDataBuffer
import gl.buffers.GlApi
import gl.buffers.ShaderProgram
import gl.buffers.ShortDataBuffer
import core.Log
import log.Logger
import math.PixelMath
import shader.ShaderDefines

class QuadBatchRenderer(private val renderer: StageRenderer) {

  /**
   * Texture of the pending batch. It stays null while the batch holds only shapes, because
   * addShape never sets it.
   */
  private var texture: Texture? = null

  /**
   * Clip of the pending batch, taken from its last quad. flush reads it for the scissor and then
   * clears it.
   */
  private var clipRect: Rectangle? = null

  private var shader: ShaderProgram? = null

  private var maskShader: ShaderProgram? = null

  /**
   * Shader that flush binds. setShader assigns it, and flush throws if it was never set, so render
   * must call setShader before anything is drawn.
   */
  private var currentShader: ShaderProgram? = null

  /**
   * Copied from drawCalls when render starts, so it counts every flush, custom object and custom
   * node since the previous render began.
   */
  var drawCallsLastFrame = 0
    private set

  private var drawCalls = 0

  var quadCountLastFrame = 0
    private set

  private var quadsThisFrame = 0

  /**
   * Number of quads waiting in vertexData. It is also the slot where the next quad is written.
   */
  private var batchQuadCount = 0

  var isDisposed = false
    private set

  /**
   * -1 means no quad has been added yet, and the blend comparison is skipped. flush does not reset
   * this value, so the mode carries over from one batch to the next.
   */
  private var lastBlendMode = -1

  /**
   * Starts at -1, so the first quad always takes the filtering branch. That flush finds
   * batchQuadCount at 0 and returns at once.
   */
  private var lastFiltering = -1

  /**
   * 2048 quads × 4 vertices × 12 floats = 98304 floats.
   */
  private val vertexData = FloatArray(MAX_BATCH_VERTICES)

  private val indexData = ShortArray(MAX_BATCH_INDICES)

  private val vertexBuffer = FloatDataBuffer(vertexData.size * 4)

  /**
   * Property initializers run in declaration order, and createIndexBuffer writes into indexData.
   * indexData must therefore be declared above this line.
   */
  private val indexBuffer = createIndexBuffer()

  /**
   * getShader and getMaskShader call this lazily. The mask variant only adds the WITH_DISCARD
   * define.
   */
  private fun createShader(withDiscard: Boolean): ShaderProgram {
    return renderer.shaderManager.loadShader(renderer, "shaders/render_batch.glsl", if (withDiscard) ShaderDefines.of("WITH_DISCARD") else ShaderDefines.empty())
  }

  /**
   * Fills the same pattern into every quad slot once: indices 6i..6i+5 point at vertices 4i..4i+3
   * as the triangles (0,1,2) and (0,2,3). For example, quad 2 gets 8,9,10,8,10,11. The largest
   * vertex index, 8191, fits in a short.
   */
  private fun createIndexBuffer(): ShortDataBuffer {
    var i = 0
    while (i < MAX_QUAD_COUNT) {

      val iBase = (i * 6).toShort()

      val vBase = (i * 4).toShort()

      // Triangle 1
      indexData[iBase + 0] = (0 + vBase).toShort()
      indexData[iBase +  1] = (1 + vBase).toShort()
      indexData[iBase + 2] = (2 + vBase).toShort()

      // Triangle 2
      indexData[iBase + 3] = (0 + vBase).toShort()
      indexData[iBase + 4] = (2 + vBase).toShort()
      indexData[iBase + 5] = (3 + vBase).toShort()

      i++
    }

    val result = ShortDataBuffer(indexData.size * 2)
    result.putValues(indexData)
    return result
  }

  /**
   * Flushes first so earlier quads reach GL before the object issues its own GL calls. Each call
   * counts as one draw call.
   */
  private fun drawCustom(obj: CustomDisplayObject) {
    flush()

    // Uses renderer.clipRect when set, otherwise the object's world clip rect. Throws if both are
    // null.
    val clip = renderer.clipRect ?: obj.worldClipRect ?: error("Required value was null.")
    val needClip = clip.area > 0

    if (needClip) {
      GlApi.enable(GlApi.scissorTest)

      // Recovers the viewport height when projectionMatrix[5] holds -2/height; for example,
      // -0.0025 gives 800. The scissor origin is the bottom-left corner, so a clip at y=100 with
      // height 50 becomes scissor y 800-100-50 = 650.
      val viewportHeight = PixelMath.round(-2.0 / renderer.projectionMatrix[5])
      GlApi.scissor(clip.x.toInt(), viewportHeight - clip.y.toInt() - clip.height.toInt(), clip.width.toInt(), clip.height.toInt())
    }

    obj.render(renderer, renderer.projectionMatrix)

    if (needClip) {
      GlApi.disable(GlApi.scissorTest)
    }

    drawCalls++
  }

  /**
   * Children that are not world-visible are skipped along with their whole subtree.
   */
  private fun drawChildren(container: DisplayObjectContainer) {
    val children = container.children
    val size = children.size
    for (i in 0 until size) {
      val child = children[i]
      if (child.isWorldVisible) {
        drawObject(child)
      }
    }
  }

  /**
   * Clears tmpMatrix and renderer.clipRect while the node renders, then restores both.
   */
  private fun drawCustomNode(node: CustomRenderNode) {
    // Pending quads are drawn first so they land before whatever the node renders.
    flush()

    val oldMatrix = renderer.tmpMatrix
    val oldClipRect = renderer.clipRect
    renderer.tmpMatrix = null
    renderer.clipRect = null

    node.render(renderer)

    renderer.tmpMatrix = oldMatrix
    renderer.clipRect = oldClipRect

    drawCalls++
  }

  // A batch is scissored with one clip, so a quad with another clip starts a new batch. Empty
  // rectangles all mean no clip.
  private fun sameClip(a: Rectangle, b: Rectangle): Boolean =
    a.area <= 0 && b.area <= 0 || a.x == b.x && a.y == b.y && a.width == b.width && a.height == b.height

  /**
   * Appends one untextured quad to the batch. It reads 8 vertex floats and 16 cover floats (4 per
   * corner), zeroes the light slots and multiplies the cover alpha by worldAlpha. It does not
   * compare textures, so a shape can join a textured sprite batch.
   */
  private fun addShape(shape: QuadSprite) {

    val clip = renderer.clipRect ?: shape.worldClipRect ?: error("Required value was null.")
    val blendMode = shape.blendMode
    val filtering = shape.filtering

    // Only the first matching case runs. One flush is enough, because it empties the batch
    // whatever the reason.
    if (batchQuadCount >= MAX_QUAD_COUNT) {
      flush()
    } else if (lastBlendMode != -1 && lastBlendMode != blendMode) {
      flush()
    } else if (lastFiltering != filtering) {
      flush()
    } else if (clipRect?.let { sameClip(it, clip) } == false) {
      flush()
    }

    // vertices must be set on a shape. The four corners must come in the order that fits the index
    // pattern's two triangles.
    val vertices = shape.vertices!!
    val covers = shape.covers

    val v0x = vertices[0]
    val v0y = vertices[1]
    val v1x = vertices[2]
    val v1y = vertices[3]
    val v2x = vertices[4]
    val v2y = vertices[5]
    val v3x = vertices[6]
    val v3y = vertices[7]

    val worldTransform = shape.worldTransform

    val a: Float
    val b: Float
    val tx: Float
    val c: Float
    val d: Float
    val ty: Float
    val tm = renderer.tmpMatrix
    // Folds tmpMatrix into the world transform as 2×3 affine matrices with rows [0,1,2] and
    // [3,4,5]. For example, tmpMatrix scale 2 over a world translate of tx 10 gives a=2 and tx=20.
    if (tm != null) {
      a = tm[0] * worldTransform[0] + tm[1] * worldTransform[3]
      b = tm[0] * worldTransform[1] + tm[1] * worldTransform[4]
      tx = tm[0] * worldTransform[2] + tm[1] * worldTransform[5] + tm[2]
      c = tm[3] * worldTransform[0] + tm[4] * worldTransform[3]
      d = tm[3] * worldTransform[1] + tm[4] * worldTransform[4]
      ty = tm[3] * worldTransform[2] + tm[4] * worldTransform[5] + tm[5]
    } else {
      a = worldTransform[0]
      c = worldTransform[3]
      b = worldTransform[1]
      d = worldTransform[4]
      tx = worldTransform[2]
      ty = worldTransform[5]
    }

    val alpha = shape.worldAlpha
    // Float offset of this quad's first vertex: slot × 4 × 12. For example, slot 3 starts at 144.
    val vIndex = batchQuadCount * QUAD_VERTEX_COUNT * VERTEX_ITEM_COUNT

    // Shapes are untextured, so the UV slots are left as they are
    vertexData[vIndex + VERTEX_OFFSET_X] = a * v0x + b * v0y + tx
    vertexData[vIndex + VERTEX_OFFSET_Y] = c * v0x + d * v0y + ty
    vertexData[vIndex + VERTEX_OFFSET_LIGHT + 0] = 0f
    vertexData[vIndex + VERTEX_OFFSET_LIGHT + 1] = 0f
    vertexData[vIndex + VERTEX_OFFSET_LIGHT + 2] = 0f
    vertexData[vIndex + VERTEX_OFFSET_LIGHT + 3] = 0f
    vertexData[vIndex + VERTEX_OFFSET_COVER + 0] = covers[0]
    vertexData[vIndex + VERTEX_OFFSET_COVER + 1] = covers[1]
    vertexData[vIndex + VERTEX_OFFSET_COVER + 2] = covers[2]
    vertexData[vIndex + VERTEX_OFFSET_COVER + 3] = covers[3] * alpha

    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_X] = a * v1x + b * v1y + tx
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_Y] = c * v1x + d * v1y + ty
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_LIGHT + 0] = 0f
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_LIGHT + 1] = 0f
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_LIGHT + 2] = 0f
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_LIGHT + 3] = 0f
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_COVER + 0] = covers[4]
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_COVER + 1] = covers[5]
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_COVER + 2] = covers[6]
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_COVER + 3] = covers[7] * alpha

    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_X] = a * v2x + b * v2y + tx
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_Y] = c * v2x + d * v2y + ty
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_LIGHT + 0] = 0f
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_LIGHT + 1] = 0f
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_LIGHT + 2] = 0f
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_LIGHT + 3] = 0f
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_COVER + 0] = covers[8]
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_COVER + 1] = covers[9]
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_COVER + 2] = covers[10]
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_COVER + 3] = covers[11] * alpha

    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_X] = a * v3x + b * v3y + tx
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_Y] = c * v3x + d * v3y + ty
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_LIGHT + 0] = 0f
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_LIGHT + 1] = 0f
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_LIGHT + 2] = 0f
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_LIGHT + 3] = 0f
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_COVER + 0] = covers[12]
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_COVER + 1] = covers[13]
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_COVER + 2] = covers[14]
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_COVER + 3] = covers[15] * alpha

    // The batch state is recorded only after the quad is written, so the tests above compare
    // against the previous quad.
    lastBlendMode = blendMode
    clipRect = clip
    lastFiltering = filtering
    batchQuadCount++

    quadsThisFrame++
  }

  /**
   * Appends one textured quad. A sprite must have a subTexture, and a texture that differs by
   * identity from the batch's texture starts a new batch.
   */
  private fun addSprite(sprite: Sprite) {
    val subTexture = sprite.subTexture ?: error("Required value was null.")
    val frame = subTexture.frame

    val filtering = sprite.filtering

    val clip = renderer.clipRect ?: (sprite.worldClipRect ?: error("Required value was null."))

    val tex = subTexture.texture
    // Non-bitmap textures are stored upside down, so V is mirrored
    val flipHeight = !tex.isBitmap

    val blendMode = sprite.blendMode

    if (batchQuadCount >= MAX_QUAD_COUNT) {
      flush()
     } else  if (texture != null && texture !== tex) {
      flush()
    } else if (lastBlendMode != -1 && lastBlendMode != blendMode) {
      flush()
    } else if (lastFiltering != filtering) {
      flush()
    } else if (clipRect?.let { sameClip(it, clip) } == false) {
      flush()
    }

    val v0x: Float
    val v0y: Float
    val v1x: Float
    val v1y: Float
    val v2x: Float
    val v2y: Float
    val v3x: Float
    val v3y: Float

    // Without custom vertices, the quad spans the frame size from the local origin. The corners
    // run (0,0), (w,0), (w,h), (0,h), the order the index pattern expects.
    val vertices = sprite.vertices
    if (vertices != null) {
      v0x = vertices[0]
      v0y = vertices[1]
      v1x = vertices[2]
      v1y = vertices[3]
      v2x = vertices[4]
      v2y = vertices[5]
      v3x = vertices[6]
      v3y = vertices[7]
    } else {
      v0x = 0f
      v0y = 0f
      v1x = frame.width
      v1y = 0f
      v2x = frame.width
      v2y = frame.height
      v3x = 0f
      v3y = frame.height
    }

    val worldTransform = sprite.worldTransform

    val a: Float
    val b: Float
    val tx: Float
    val c: Float
    val d: Float
    val ty: Float
    val tm = renderer.tmpMatrix
    if (tm != null) {
      a = tm[0] * worldTransform[0] + tm[1] * worldTransform[3]
      b = tm[0] * worldTransform[1] + tm[1] * worldTransform[4]
      tx = tm[0] * worldTransform[2] + tm[1] * worldTransform[5] + tm[2]
      c = tm[3] * worldTransform[0] + tm[4] * worldTransform[3]
      d = tm[3] * worldTransform[1] + tm[4] * worldTransform[4]
      ty = tm[3] * worldTransform[2] + tm[4] * worldTransform[5] + tm[5]
    } else {
      a = worldTransform[0]
      c = worldTransform[3]
      b = worldTransform[1]
      d = worldTransform[4]
      tx = worldTransform[2]
      ty = worldTransform[5]
    }

    val w = tex.width
    val h = tex.height

    val lights = sprite.lights
    val covers = sprite.covers
    // For sprites, worldAlpha and renderer.scale scale the light alpha and leave cover alpha
    // untouched. Shapes do the opposite.
    val alpha = sprite.worldAlpha * renderer.scale

    val vIndex = batchQuadCount * QUAD_VERTEX_COUNT * VERTEX_ITEM_COUNT
    // Records the sprite, its parent and the offset in Logger before throwing. A sprite without a
    // parent throws at the parent lookup instead.
    if (batchQuadCount > 50000) {
      Logger.setValue("vIndex", vIndex)
      Logger.setValue("sprite.name", sprite.name)
      Logger.setValue("sprite", sprite.toString())
      val parent = sprite.parent ?: error("Required value was null.")
      Logger.setValue("parent.name", parent.name)
      Logger.setValue("parent", sprite.parent.toString())
      error("too many myQuadCounts=$batchQuadCount")
    }
    if (vIndex > 100000) {
      Logger.setValue("vIndex", vIndex)
      Logger.setValue("sprite.name", sprite.name)
      Logger.setValue("sprite", sprite.toString())
      val parent = sprite.parent ?: error("Required value was null.")
      Logger.setValue("parent.name", parent.name)
      Logger.setValue("parent", sprite.parent.toString())
      error("The index is too big")
    }

    vertexData[vIndex + VERTEX_OFFSET_X] = a * v0x + b * v0y + tx
    vertexData[vIndex + VERTEX_OFFSET_Y] = c * v0x + d * v0y + ty
    // UVs are the frame's pixel edges divided by the texture size. For example, frame x 64 and
    // width 32 on a 256-wide texture give u0 = 0.25 and u1 = 0.375. With flipHeight, v 0.25
    // becomes 0.75.
    val u0 = frame.x.toFloat() / w
    val v0 = frame.y.toFloat() / h
    vertexData[vIndex + VERTEX_OFFSET_U] = u0
    val base = 1f
    vertexData[vIndex + VERTEX_OFFSET_V] = if (flipHeight) base - v0 else v0
    vertexData[vIndex + VERTEX_OFFSET_LIGHT + 0] = lights[0]
    vertexData[vIndex + VERTEX_OFFSET_LIGHT + 1] = lights[1]
    vertexData[vIndex + VERTEX_OFFSET_LIGHT + 2] = lights[2]
    vertexData[vIndex + VERTEX_OFFSET_LIGHT + 3] = lights[3] * alpha
    vertexData[vIndex + VERTEX_OFFSET_COVER + 0] = covers[0]
    vertexData[vIndex + VERTEX_OFFSET_COVER + 1] = covers[1]
    vertexData[vIndex + VERTEX_OFFSET_COVER + 2] = covers[2]
    vertexData[vIndex + VERTEX_OFFSET_COVER + 3] = covers[3]

    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_X] = a * v1x + b * v1y + tx
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_Y] = c * v1x + d * v1y + ty
    val u1 = (frame.x + frame.width).toFloat() / w
    val v1 = frame.y.toFloat() / h
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_U] = u1
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_V] = if (flipHeight) base - v1 else v1
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_LIGHT + 0] = lights[4]
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_LIGHT + 1] = lights[5]
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_LIGHT + 2] = lights[6]
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_LIGHT + 3] = lights[7] * alpha
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_COVER + 0] = covers[4]
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_COVER + 1] = covers[5]
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_COVER + 2] = covers[6]
    vertexData[vIndex + VERTEX_ITEM_COUNT + VERTEX_OFFSET_COVER + 3] = covers[7]

    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_X] = a * v2x + b * v2y + tx
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_Y] = c * v2x + d * v2y + ty
    val u2 = (frame.x + frame.width).toFloat() / w
    val v2 = (frame.y + frame.height).toFloat() / h
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_U] = u2
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_V] = if (flipHeight) base - v2 else v2
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_LIGHT + 0] = lights[8]
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_LIGHT + 1] = lights[9]
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_LIGHT + 2] = lights[10]
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_LIGHT + 3] = lights[11] * alpha
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_COVER + 0] = covers[8]
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_COVER + 1] = covers[9]
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_COVER + 2] = covers[10]
    vertexData[vIndex + (2 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_COVER + 3] = covers[11]

    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_X] = a * v3x + b * v3y + tx
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_Y] = c * v3x + d * v3y + ty
    val u3 = frame.x.toFloat() / w
    val v3 = (frame.y + frame.height).toFloat() / h
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_U] = u3
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_V] = if (flipHeight) base - v3 else v3
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_LIGHT + 0] = lights[12]
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_LIGHT + 1] = lights[13]
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_LIGHT + 2] = lights[14]
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_LIGHT + 3] = lights[15] * alpha
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_COVER + 0] = covers[12]
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_COVER + 1] = covers[13]
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_COVER + 2] = covers[14]
    vertexData[vIndex + (3 * VERTEX_ITEM_COUNT) + VERTEX_OFFSET_COVER + 3] = covers[15]

    texture = tex
    lastBlendMode = blendMode
    lastFiltering = filtering
    clipRect = clip
    batchQuadCount++
    quadsThisFrame++
  }

  /**
   * Creates the plain shader on first use and then reuses it.
   */
  private fun getShader(): ShaderProgram {
    val shader = this.shader
    if (shader == null) {
      this.shader = createShader(false)
    }
    return this.shader as ShaderProgram
  }

  private fun getMaskShader(): ShaderProgram {
    val shader = this.maskShader
    if (shader == null) {
      this.maskShader = createShader(true)
    }
    return this.maskShader as ShaderProgram
  }

  /**
   * Binds the shader at once and remembers it, so later flushes draw with it.
   */
  private fun setShader(newShader: ShaderProgram) {
    currentShader = newShader
    newShader.bind()
  }

  /**
   * Releases the vertex and index buffers.
   */
  fun dispose() {
    isDisposed = true
    vertexBuffer.dispose()
    indexBuffer.dispose()
  }

  /**
   * Sends the pending quads as a single draw call and empties the batch. With no quads it does
   * nothing, so extra flushes cost nothing.
   */
  fun flush() {
    if (batchQuadCount == 0) {
      return
    }

    val tex = texture
    if (tex != null) {
      // A batch with an unloaded texture is dropped
      if (!tex.isLoaded) {
        batchQuadCount = 0
        texture = null
        clipRect = null
        return
      }
      texture?.bind(0)
    }

    drawCalls++

    GlApi.enable(GlApi.blend)

    // Blend mode 0 is source-over. When renderer.isDirty is set, destination alpha uses one /
    // oneMinusSrcAlpha instead of the color factors. Any other mode adds source × alpha onto the
    // destination.
    if (lastBlendMode == 0) {
      if (renderer.isDirty)
        GlApi.blendFuncSeparate(GlApi.srcAlpha, GlApi.oneMinusSrcAlpha, GlApi.one, GlApi.oneMinusSrcAlpha)
      else
        GlApi.blendFunc(GlApi.srcAlpha, GlApi.oneMinusSrcAlpha)
    } else {
      GlApi.blendFunc(GlApi.srcAlpha, GlApi.one)
    }

    val cr = clipRect

    if (cr != null && cr.area > 0) {
      GlApi.enable(GlApi.scissorTest)

      val viewportHeight = PixelMath.round(-2.0 / renderer.projectionMatrix[5])
      GlApi.scissor(cr.x.toInt(), viewportHeight - cr.y.toInt() - cr.height.toInt(), cr.width.toInt(), cr.height.toInt())
    }

    val shader = currentShader ?: error("Required value was null.")

    shader.bind()
    // Vertex positions were already transformed on the CPU, so only the projection is applied
    // here.
    shader.setMatrix("uMVMatrix", renderer.projectionMatrix, 1)

    GlApi.enableVertexAttribArray(0)
    GlApi.enableVertexAttribArray(1)
    GlApi.enableVertexAttribArray(2)
    GlApi.enableVertexAttribArray(3)

    // Uploads only the floats in use, quads × 48. For example, 10 quads upload 480 floats.
    vertexBuffer.putValues(vertexData, 0, batchQuadCount * QUAD_VERTEX_COUNT * VERTEX_ITEM_COUNT);
    // Attributes 0 to 3 are position (2 floats), UV (2), light (4) and cover (4). The offsets are
    // the VERTEX_OFFSET_* float positions, and the stride is 48 bytes.
    GlApi.vertexAttribPointer(0, 2, GlApi.float, false, VERTEX_BYTE_COUNT, vertexBuffer, 0)
    GlApi.vertexAttribPointer(1, 2, GlApi.float, false, VERTEX_BYTE_COUNT, vertexBuffer, 2)
    GlApi.vertexAttribPointer(2, 4, GlApi.float, false, VERTEX_BYTE_COUNT, vertexBuffer, 4)
    GlApi.vertexAttribPointer(3, 4, GlApi.float, false, VERTEX_BYTE_COUNT, vertexBuffer, 8)

    // Six indices per quad, drawn from the shared index buffer.
    GlApi.drawElements(GlApi.triangles, batchQuadCount * 6, GlApi.unsignedShort, indexBuffer)

    GlApi.disableVertexAttribArray(0)
    GlApi.disableVertexAttribArray(1)
    GlApi.disableVertexAttribArray(2)
    GlApi.disableVertexAttribArray(3)
    GlApi.bindTexture(GlApi.texture2d, 0)

    if (cr != null && cr.area > 0) {
      GlApi.disable(GlApi.scissorTest)
    }

    // Only the quad count, texture and clip are reset. Blend mode and filtering carry over.
    batchQuadCount = 0
    texture = null
    clipRect = null
  }

  /**
   * Clears to the stage background at full alpha, snapshots the counters and selects the plain
   * shader. It then draws the visible stage children and flushes the last batch. onAttach runs
   * only after that final flush.
   */
  fun render() {
    val stage = renderer.stage ?: error("Required value was null.")
    quadsThisFrame = 0

    GlApi.clearColor(stage.backgroundColorArray[0], stage.backgroundColorArray[1], stage.backgroundColorArray[2], 1f)
    GlApi.clear(GlApi.colorBufferBit)

    drawCallsLastFrame = drawCalls
    drawCalls = 0

    setShader(getShader())

    val children = stage.children
    val size = children.size
    for (i in 0 until size) {
      val child = children[i]
      if (child.isWorldVisible) {
        drawObject(child)
      }
    }

    flush()

    renderer.onAttach()

    quadCountLastFrame = quadsThisFrame
    quadsThisFrame = 0
  }

  /**
   * Draws one object and its subtree. If the object has a mask, it first builds the mask in the
   * stencil buffer, and it ends the masked region with a flush so the masked quads are drawn while
   * the stencil test is still on.
   */
  fun drawObject(dob: DisplayObject) {
    val mask = dob.mask
    if (mask != null) {
      flush()

      // Render the mask into the stencil buffer only
      GlApi.clear(GlApi.stencilBufferBit)

      GlApi.colorMask(false, false, false, true)

      // Stencil test always passes, and each mask fragment inverts the stencil. Areas covered once
      // end up nonzero, while areas covered twice flip back to 0.
      GlApi.stencilOp(GlApi.keep, GlApi.keep, GlApi.invert)
      GlApi.stencilFunc(GlApi.always, 0, 0)
      GlApi.enable(GlApi.stencilTest)

      setShader(getMaskShader())

      // The mask goes through the normal dispatch, so it can be a container with children.
      drawObject(mask)

      // Flushes so the mask quads are drawn with the mask shader before it is switched back.
      flush()

      setShader(getShader())
      GlApi.colorMask(true, true, true, true)
      // Passes where 0 < stencil, which keeps only the pixels the mask left nonzero.
      GlApi.stencilFunc(GlApi.less, 0, 0xffffffffL.toInt())

      val error = GlApi.getError()
      if (error != GlApi.zero) {
        val description = GlApi.getErrorString(error)
        Log.i("Error: $description")
      }
    }

    // QuadSprite is tested first, so an object that is also a Sprite is added as a shape.
    if (dob is QuadSprite) {
      addShape(dob)
    } else if (dob is Sprite) {
      addSprite(dob)
    } else if (dob is CustomDisplayObject) {
      drawCustom(dob)
    }

    // This second dispatch is separate from the first, so an object can draw itself and then its
    // children. A CustomRenderNode draws only through its own render, not through drawChildren.
    if (dob is CustomRenderNode) {
      drawCustomNode(dob)
    } else if (dob is DisplayObjectContainer) {
      drawChildren(dob)
    }

    // The masked quads must be drawn while the stencil test is still on.
    if (mask != null) {
      flush()

      GlApi.disable(GlApi.stencilTest)
    }

    if (mask != null) {
      flush()
    }
  }

  companion object {
    private const val QUAD_VERTEX_COUNT = 4

    // Vertex layout: x, y, u, v, light rgba, cover rgba
    private const val VERTEX_ITEM_COUNT = 3 * 4

    private const val VERTEX_OFFSET_X = 0

    private const val VERTEX_OFFSET_Y = 1

    private const val VERTEX_OFFSET_U = 2

    private const val VERTEX_OFFSET_V = 3

    private const val VERTEX_OFFSET_LIGHT = 4

    private const val VERTEX_OFFSET_COVER = 8

    private const val VERTEX_BYTE_COUNT = VERTEX_ITEM_COUNT * 4

    /**
     * 2048 quads give vertex indices up to 8191, which fit in the unsigned short index type used
     * by drawElements.
     */
    private const val MAX_QUAD_COUNT = 2048

    private const val MAX_VERTEX_COUNT = MAX_QUAD_COUNT * 4

    private const val MAX_INDEX_COUNT = MAX_QUAD_COUNT * 6

    private const val MAX_BATCH_VERTICES = MAX_VERTEX_COUNT * VERTEX_ITEM_COUNT
    private const val MAX_BATCH_INDICES = MAX_INDEX_COUNT
  }
}
