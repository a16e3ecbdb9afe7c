/*
 * Loads the rslibMp native library; if the link fails, it logs the error and returns false.
 */
package app.nativeload

import core.Log

object NativeLibLoader {
    fun loadNativeLib(): Boolean {
        try {
            System.loadLibrary("rslibMp")
        } catch (e: UnsatisfiedLinkError) {
            Log.info("rslibMp: " + e.message)
            return false
        }
        return true
    }
}
