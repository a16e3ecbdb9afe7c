package app.text

import rs.lib.mp.pixi.TextureRegion

/**
 * A rendered character: its region of the font page, where the region sits from the pen position
 * (offsetY up from the line top) and how far the pen then moves.
 */
class Glyph(val texture: TextureRegion?, val offsetX: Float, val offsetY: Float, val advance: Float)
