package app.sprite

import rs.lib.android.pixi.AndroidTexture
import rs.lib.mp.pixi.Frame
import rs.lib.mp.pixi.TextureRegion

/**
Slices a texture region into 9 parts. The grid gives the width of the left column,
the height of the top row, the width of the centre column and the height of the
centre row; the right column and the bottom row take the rest of the region.

The grid is divided by the texture's hackScale before slicing.
*/
class NineSlice {

	/* the texture region from which the 9 slices are taken */
	val source: TextureRegion

	val topLeft: TextureRegion
	val topCentre: TextureRegion
	val topRight: TextureRegion
	val midLeft: TextureRegion
	val center: TextureRegion
	val midRight: TextureRegion
	val bottomLeft: TextureRegion
	val bottomCentre: TextureRegion
	val bottomRight: TextureRegion

	/**
	 * This holds a copy of the grid divided by hackScale. Its x and y are the left column width
	 * and top row height, not positions.
	 */
	private var scaledGrid: Frame

	/**
	 * Returns the scaled copy, never the frame passed to the constructor.
	 */
	val grid: Frame
		get() = scaledGrid

	constructor(subTexture: TextureRegion, grid: Frame) {

		this.source = subTexture

		val hackScale = subTexture.texture.hackScale

		/* copy the grid, so that scaling it doesn't modify the caller's frame */
		this.scaledGrid = Frame(grid.x, grid.y, grid.width, grid.height)

		/* scale the grid into texture coordinates */
		scaledGrid.x = scaledGrid.x/hackScale
		scaledGrid.y = scaledGrid.y/hackScale
		scaledGrid.width = scaledGrid.width/hackScale
		scaledGrid.height = scaledGrid.height/hackScale

		// This throws ClassCastException if the texture is not an AndroidTexture.
		val texture = source.texture as AndroidTexture
		val region = source.frame

		val baseX = region.x
		val baseY = region.y
		val baseWidth = region.width
		val baseHeight = region.height

		val leftWidth = scaledGrid.x
		val topHeight = scaledGrid.y

		val centerWidth = scaledGrid.width
		val centerHeight = scaledGrid.height

		// The right column and bottom row take what is left. For example, a region 100 wide with
		// grid x = 40 and width = 120 at hackScale 2 gives a left width of 20, a centre width of
		// 60 and a right width of 20.
		val rightWidth = baseWidth - (leftWidth + centerWidth)
		val bottomHeight = baseHeight - (topHeight + centerHeight)

		// Column x positions are running sums of widths from baseX. Row y positions are built the
		// same way from baseY.
		val centerX = baseX + leftWidth
		val rightX = centerX + centerWidth
		val centerY = baseY + topHeight
		val bottomY = centerY + centerHeight

		/* calculate all frames */
		topLeft = TextureRegion(texture, Frame(baseX, baseY, leftWidth, topHeight))
		topCentre = TextureRegion(texture, Frame(centerX, baseY, centerWidth, topHeight))
		topRight = TextureRegion(texture, Frame(rightX, baseY, rightWidth, topHeight))

		midLeft = TextureRegion(texture, Frame(baseX, centerY, leftWidth, centerHeight))
		center = TextureRegion(texture, Frame(centerX, centerY, centerWidth, centerHeight))
		midRight = TextureRegion(texture, Frame(rightX, centerY, rightWidth, centerHeight))

		bottomLeft = TextureRegion(texture, Frame(baseX, bottomY, leftWidth, bottomHeight))
		bottomCentre = TextureRegion(texture, Frame(centerX, bottomY, centerWidth, bottomHeight))
		bottomRight = TextureRegion(texture, Frame(rightX, bottomY, rightWidth, bottomHeight))
	}
}
