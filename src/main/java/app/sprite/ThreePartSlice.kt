package app.sprite

import rs.lib.android.pixi.AndroidTexture
import rs.lib.mp.pixi.Frame
import rs.lib.mp.pixi.TextureRegion

/**
Slices a texture region into 3 parts along [direction]: a start part of [partSize],
a middle part of gapSize and an end part that takes the remaining length.

Both sizes are divided by the texture's hackScale before slicing.
*/
class ThreePartSlice {

	val source: TextureRegion
	/**
	 * Width of the start part when horizontal, height when vertical, divided by hackScale
	 */
	var partSize: Float = 0f
		private set
	/**
	 * Width of the middle part when horizontal, height when vertical, divided by hackScale
	 */
	private var gapSize: Float = 0f
	val direction: String

	var startPart: TextureRegion? = null
		private set
	var middlePart: TextureRegion? = null
		private set
	var endPart: TextureRegion? = null
		private set

	var remainingLength: Float = 0f
		private set

	constructor(subTexture: TextureRegion, partSize: Float, gapSize: Float, direction: String = HORIZONTAL) {
		this.source = subTexture
		this.direction = direction
		this.partSize = partSize/subTexture.texture.hackScale
		this.gapSize = gapSize/subTexture.texture.hackScale

		var x = subTexture.frame.x
		var y = subTexture.frame.y
		var w = subTexture.frame.width
		var h = subTexture.frame.height

		// This throws ClassCastException if the region's texture is not an AndroidTexture.
		val texture = subTexture.texture as AndroidTexture

		// Directions are compared by string equality. Any other value leaves all three parts null
		// and remainingLength at 0.
		if (HORIZONTAL == direction) {
			startPart = TextureRegion(texture, Frame(x, y, this.partSize, h))
			middlePart = TextureRegion(texture, Frame(x + this.partSize, y, this.gapSize, h))
			// The end part takes whatever length is left. For example, with w = 100, hackScale =
			// 2, partSize = 20 and gapSize = 40, the scaled sizes are 10 and 20, so
			// remainingLength is 70 and the end part starts at x + 30.
			remainingLength = w - (this.partSize + this.gapSize)
			endPart = TextureRegion(texture, Frame(x + this.partSize + this.gapSize, y, w - (this.partSize + this.gapSize), h))
		} else if (VERTICAL == direction) {
			startPart = TextureRegion(texture, Frame(x, y, w, this.partSize))
			middlePart = TextureRegion(texture, Frame(x, y + this.partSize, w, this.gapSize))
			remainingLength = h - (this.partSize + this.gapSize)
			endPart = TextureRegion(texture, Frame(x, y + this.partSize + this.gapSize, w, h - (this.partSize + this.gapSize)))
		}
	}

	companion object {
		@JvmField
		var HORIZONTAL = "horizontal"
		@JvmField
		var VERTICAL = "vertical"
	}
}
