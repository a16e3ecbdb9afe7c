/*
 * Renders a single-colour square tile to PNG bytes in memory.
 */
package tilegen

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object TileGenerator {
    /**
     * A PNG tile of tileSize pixels a side, in a light or dark grey by its place on a checkerboard,
     * so that neighbouring tiles tell apart.
     */
    fun generate(px: Int, py: Int, tileSize: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
        // An even px + py gets the lighter fill, so (0,0) is light and (1,0) dark. For a negative
        // odd sum, % 2 gives -1, so that tile is dark like any other odd one.
        bitmap.eraseColor(if ((px + py) % 2 == 0) 0xffd0d0d0.toInt() else 0xff909090.toInt())
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // The bitmap is not returned, so its pixels are freed as soon as the PNG bytes are
        // written.
        bitmap.recycle()
        return out.toByteArray()
    }
}
