/*
 * Checks that TileCache builds a tile once per key of x, y and size, as bytes BitmapFactory can
 * decode. A repeated key returns the same array, and a different size is a different key. After
 * clear, the tile is made anew.
 */
package tiles

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TileCacheTest {
    @Test
    fun generatesEachTileOncePerKey() {
        val cache = TileCache()
        val tile = cache.getTile(3, 7, 256)
        assertEquals(256, BitmapFactory.decodeByteArray(tile, 0, tile.size).width)
        assertSame(tile, cache.getTile(3, 7, 256))
        assertNotSame(tile, cache.getTile(3, 7, 128))
        cache.clear()
        assertNotSame(tile, cache.getTile(3, 7, 256))
    }
}
