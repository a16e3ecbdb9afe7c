/*
 * Tints a display object by copying the given colour transform into the object's own transform
 * array and then applying it.
 */
package graphics

import rs.lib.mp.pixi.DisplayObject

object ColorTint {
    /**
     * Copies the transform into the object's own colour transform and applies it.
     */
    @JvmStatic
    fun applyTransform(dob: DisplayObject, ct: FloatArray) {
        ct.copyInto(dob.requestColorTransform())
        dob.applyColorTransform()
    }
}
