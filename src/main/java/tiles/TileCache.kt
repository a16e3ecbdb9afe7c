/*
 * Serves tiles keyed by px, py and size, generating each on first request, then returning cached
 * bytes until clear empties the cache.
 */
package tiles

import cache.Cache
import maptiles.TileProvider
import tilegen.TileGenerator

class TileCache: TileProvider {
  private val tiles = Cache<String, ByteArray>()

  fun clear() {
    tiles.clear()
  }

  override fun getTile(px: Int, py: Int, tileSize: Int): ByteArray {
    val key = keyOf(px, py, tileSize)
    var result = tiles.get(key)
    if (result == null) {
      result = TileGenerator.generate(px, py, tileSize)
      tiles.put(key, result)
    }

    return result
  }

  companion object {
    private fun keyOf(tileX: Int, tileY: Int, size: Int) =
      "$tileX, $tileY, $size"
  }
}
