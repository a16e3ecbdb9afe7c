/*
 * A no-argument callable that writes BitmapManager's status to the debug log when invoked.
 */
package app.render2

import app.bitmap.BitmapManager
import core.Log

internal object BitmapInfoLogger : Function0<Unit> {
    override fun invoke() {
        Log.debug("""
    BitmapManager...
    ${BitmapManager.getStatus()}
    """.trimIndent())
    }
}
