/*
 * Wraps a cloud texture in a DoubleBitmapCloudSheet; one shared instance lives in the companion.
 */
package app.sky.clouds

import app.sky.CloudSheetBase
import app.sky.DoubleBitmapCloudSheet
import rs.lib.mp.pixi.Texture

class CloudSheetFactory {
    fun create(texture: Texture): CloudSheetBase = DoubleBitmapCloudSheet(texture)

    companion object {
        @JvmStatic
        val instance = CloudSheetFactory()
    }
}
