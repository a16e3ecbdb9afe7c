/*
 * Each call returns the whole tile image as one byte array.
 */
package maptiles

/**
 * Gives the image of a map tile: its column, row and size in pixels.
 */
interface TileProvider {
    fun getTile(px: Int, py: Int, tileSize: Int): ByteArray
}
