/*
 * Applies a colour transform array to a display object through ColorTint.
 */
package display

import graphics.ColorTint
import rs.lib.mp.pixi.DisplayObject

object DisplayUtil {
    @JvmStatic
    fun setColorTransform(dob: DisplayObject, ct: FloatArray) = ColorTint.applyTransform(dob, ct)
}
